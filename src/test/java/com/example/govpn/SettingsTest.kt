/*
 * Exercises the settings calls. updateConfig and the one-field setters must read back through
 * their getters, and the first-run flag must end. Settings must outlive a stop and start of the
 * activity, and missing options must reject. updateTheme sets AppCompat's night mode, and the
 * language calls report nine languages and map the system locale onto them.
 */
package com.example.govpn

import androidx.appcompat.app.AppCompatDelegate
import com.example.govpn.run.GoVPNApp
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = GoVPNApp().start()

    @Test
    fun updateConfigSetsTheSixValues() {
        app.call(
            "updateConfig",
            json("server" to "s:1", "marker" to "m", "all" to false, "exclude" to "e", "include" to "i", "config" to "c")
        )
        val config = app.call("getConfig")
        // Each option maps to its config key: server to Server, marker to Marker, all to All,
        // exclude to Exclude, include to Include and config to ConfigFile.
        assertEquals(listOf("s:1", "m", false, "e", "i", "c"),
            listOf("Server", "Marker", "All", "Exclude", "Include", "ConfigFile").map { config.get(it) })
    }

    @Test
    fun oneFieldSettingsReadBack() {
        app.call("setSoundVolume", json("volume" to 0.2))
        app.call("setSoundsEnabled", json("enabled" to false))
        app.call("setTracePackets", json("enabled" to true))
        // The volume is compared within 1e-6 rather than exactly.
        assertEquals(0.2, app.call("getSoundVolume").getDouble("volume"), 1e-6)
        assertFalse(app.call("getSoundsEnabled").getBoolean("enabled"))
        assertTrue(app.call("getTracePackets").getBoolean("enabled"))
    }

    @Test
    fun firstRunFalseEndsTheFirstRun() {
        // The app is new in this test, so it must report a first run until firstRunFalse is
        // called.
        assertTrue(app.call("isFirstRun").getBoolean("firstRun"))
        app.call("firstRunFalse")
        assertFalse(app.call("isFirstRun").getBoolean("firstRun"))
    }

    @Test
    fun settingsOutliveARestart() {
        app.call("updateServer", json("server" to "s:2"))
        app.call("updateLanguage", json("language" to "ru"))
        app.call("firstRunFalse")
        // stop destroys MainActivity and start builds a new one, so the three values have to come
        // back from storage.
        app.stop()
        app.start()
        assertEquals("s:2", app.call("getConfig").getString("Server"))
        assertEquals("ru", app.call("getLanguage").getString("language"))
        assertFalse(app.call("isFirstRun").getBoolean("firstRun"))
    }

    @Test
    fun missingValuesReject() {
        // Called without options, both setters reject with their own message.
        assertEquals("NO_SERVER", app.rejection("updateServer"))
        assertEquals("NO_MARKER", app.rejection("updateMarker"))
    }

    @Test
    fun updateThemeSwitchesNightMode() {
        app.call("updateTheme", json("theme" to "light"))
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode())
        // With no theme option, night mode turns on and the config records the theme as dark.
        app.call("updateTheme")
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals("dark", app.call("getConfig").getString("Theme"))
    }

    @Test
    fun languagesAreTheNineKnownOnes() {
        val status = app.call("getI18nStatus")
        // Nine available languages, with en as the default.
        assertEquals(9, status.getJSONArray("available_languages").length())
        assertEquals("en", status.getString("default_language"))
        // Locale.setDefault changes the JVM's default locale, which getSystemLanguage reads back.
        // uk_UA gives uk, and pt_BR gives en.
        Locale.setDefault(Locale("uk", "UA"))
        assertEquals("uk", app.call("getSystemLanguage").getString("language"))
        Locale.setDefault(Locale("pt", "BR"))
        assertEquals("en", app.call("getSystemLanguage").getString("language"))
    }
}
