/*
 * Drives the updater end to end through GoVPNApp's call, events and waitFor helpers: an update
 * check against the server named by GOVPN_UPDATE_URL, a download whose progress events and saved
 * bytes are checked against the local APK, and the install and folder intents it then starts.
 * Other tests cover a manifest that is not newer, downloading before any check, installing with no
 * download, and mock mode, which needs no server.
 */
package com.example.govpn

import android.content.Intent
import com.example.govpn.run.GoVPNApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Runs with GOVPN_UPDATE_URL pointing at the stand-in server's /update. */
@RunWith(RobolectricTestRunner::class)
class UpdaterTest {
    private val app = GoVPNApp().start()
    /**
     * Local copy of the APK the server offers; its name, length and bytes are the expected values
     * for the check and the download.
     */
    private val update = File("stubs/server/data/govpn-1.0.1.apk")

    @Test
    fun updateIsOfferedDownloadedAndHandedToTheInstaller() {
        StandInServer.http // starts the server that GOVPN_UPDATE_URL names
        val info = app.call("checkForUpdate")
        assertTrue(info.getBoolean("isUpdateAvailable"))
        assertEquals("1.0.1", info.getString("version"))
        assertEquals(update.name, info.getString("fileName"))
        assertEquals(update.length(), info.getLong("fileSize"))

        // Subscribes before startDownload so no progress event is missed.
        val progress = app.events("downloadProgress")
        app.call("startDownload")
        // Fails if waitFor returns false before the last progress event reports completed.
        assertTrue(app.waitFor { progress.lastOrNull()?.getString("Status") == "completed" })
        assertEquals(100.0, progress.last().getDouble("Percentage"), 0.0)
        val file = File(app.call("getDownloadProgress").getString("filePath"))
        // Compares as lists because arrays compare by identity, not content.
        assertEquals(update.readBytes().toList(), file.readBytes().toList())
        assertTrue(app.call("downloadExists").getBoolean("exists"))
        // Subscribes before checkDownloadExists, whose answer arrives as an event rather than as
        // the call's result.
        val exists = app.events("downloadExists")
        app.call("checkDownloadExists")
        assertTrue(app.waitFor { exists.isNotEmpty() })
        assertTrue(exists.single().getBoolean("value"))

        app.call("runInstaller")
        // Reads back the intent that runInstaller asked the activity to start.
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertTrue(intent.data.toString().startsWith("content://com.example.govpn.fileprovider/"))
        app.call("openDownloadFolder")
        assertEquals("resource/folder", shadowOf(app.activity).nextStartedActivity.type)
    }

    @Test
    fun noUpdateWhenTheManifestIsNotNewer() {
        StandInServer.http // starts the server that GOVPN_UPDATE_URL names
        // With the app version equal to the offered 1.0.1, the manifest is not newer.
        GoVPNPlugin.updaterCore.setAppVersion("1.0.1")
        assertFalse(app.call("checkForUpdate").getBoolean("isUpdateAvailable"))
    }

    @Test
    fun startDownloadBeforeACheckReportsAnError() {
        val progress = app.events("downloadProgress")
        // No checkForUpdate ran first, so the download fails with "no update checked".
        app.call("startDownload")
        assertTrue(app.waitFor { progress.isNotEmpty() })
        assertEquals("error", progress.single().getString("Status"))
        assertEquals("no update checked", progress.single().getString("Error"))
        assertEquals("error", app.call("getDownloadProgress").getString("status"))
    }

    @Test
    fun runInstallerRejectsWithoutADownload() {
        assertEquals("OPEN_ERROR", app.rejection("runInstaller"))
    }

    @Test
    fun mockModeNeedsNoServer() {
        app.call("setUseMock", json("useMock" to true))
        assertTrue(app.call("isMockMode").getBoolean("mock"))
        assertEquals("1.0.1", app.call("checkForUpdate").getString("version"))
        val progress = app.events("downloadProgress")
        app.call("startMockDownload")
        assertTrue(app.waitFor { progress.lastOrNull()?.getString("Status") == "completed" })
        assertTrue(app.call("downloadExists").getBoolean("exists"))
    }
}
