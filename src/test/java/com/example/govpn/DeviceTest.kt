/*
 * Exercises the plugin's calls that act on the device: clipboard, URL viewer, sounds and graceful
 * quit. GoVPNApp answers the VPN consent screen and runs each VPNService that the app starts, so
 * connect can bring a tunnel up against StandInServer's VPN address. rejection() returns the
 * Rejection's message, for example NO_TEXT when the needed option is missing.
 */
package com.example.govpn

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import com.example.govpn.run.GoVPNApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class DeviceTest {
    private val app = GoVPNApp().start()

    @Test
    fun copyToClipboardPutsTheText() {
        app.call("copyToClipboard", json("text" to "abc"))
        val clipboard = app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("abc", clipboard.primaryClip!!.getItemAt(0).text)
        // Called without options, copyToClipboard rejects instead of touching the clipboard.
        assertEquals("NO_TEXT", app.rejection("copyToClipboard"))
    }

    @Test
    fun openURLStartsAViewer() {
        app.call("openURL", json("url" to "https://example.org"))
        // nextStartedActivity takes the intent off the shadow's queue of started activities.
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org", intent.dataString)
        assertEquals("NO_URL", app.rejection("openURL"))
    }

    @Test
    fun clickSoundPlaysOnlyWhenSoundsAreOnAndAudible() {
        val players = mutableListOf<ShadowMediaPlayer>()
        // Each MediaPlayer that the app creates adds its shadow here, so players.size counts the
        // sounds actually begun.
        ShadowMediaPlayer.setCreateListener { _, shadow -> players.add(shadow) }
        app.call("setSoundVolume", json("volume" to 0.25))
        app.call("playClickSound")
        assertEquals(1, players.size)
        // GoVPNApp.start gives every sound a 100 ms clip that is ready at once, so by now the
        // player may already have finished.
        assertTrue(players[0].state == ShadowMediaPlayer.State.STARTED || players[0].state == ShadowMediaPlayer.State.END)
        assertEquals(0.25f, players[0].leftVolume, 0f)
        app.call("setSoundVolume", json("volume" to 0))
        // At volume 0, and later with sounds disabled at 0.25, no player is created, so the count
        // stays at 1.
        app.call("playSound", json("name" to "click"))
        app.call("setSoundVolume", json("volume" to 0.25))
        app.call("setSoundsEnabled", json("enabled" to false))
        app.call("playClickSound")
        assertEquals(1, players.size)
    }

    @Test
    fun gracefulQuitTakesARunningTunnelDown() {
        val statuses = app.events("guiStatus")
        app.call("connect", json("server" to StandInServer.vpn, "marker" to "m1"))
        // connect resolves before the tunnel settles, so waitFor pumps the app until a guiStatus
        // event reports connected.
        assertTrue(app.waitFor { statuses.any { it.getString("status") == "connected" } })
        app.call("gracefulQuit")
        assertTrue(app.waitFor { statuses.last().getString("status") == "disconnected" })
    }
}
