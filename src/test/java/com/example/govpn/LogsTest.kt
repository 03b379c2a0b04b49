/*
 * Exercises the log calls. A line from logJS must show in getLogs, in a log event and in the file
 * whose path getLogFilePath gives. The file and its folder are handed to viewers through started
 * intents, and clearLogs empties both the log and the file.
 */
package com.example.govpn

import android.content.Intent
import com.example.govpn.run.GoVPNApp
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LogsTest {
    private val app = GoVPNApp().start()
    /**
     * A getter, so every read asks the plugin for the path again.
     */
    private val logFile get() = File(app.call("getLogFilePath").getString("path"))

    /**
     * Turns the logs JSON array into a list of its strings, oldest first as the array holds them.
     */
    private fun lines() = app.call("getLogs").getJSONArray("logs").let { logs -> List(logs.length()) { logs.getString(it) } }

    @Test
    fun logJSReachesTheEventsTheLogAndItsFile() {
        val events = app.events("log")
        app.call("logJS", json("level" to "WARN", "message" to "hello"))
        val line = lines().last()
        // Expected form: a timestamp to the second, then [WARN], [JS] and the message. The line
        // itself is the failure text.
        assertTrue(line, line.matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d \[WARN] \[JS] hello""")))
        // Log events arrive through the bridge's evaluated scripts, so the test pumps until one
        // carries the same line.
        assertTrue(app.waitFor { events.any { it.getString("message") == line } })
        assertTrue(logFile.readLines().contains(line))
    }

    @Test
    fun openLogFileHandsItToAViewer() {
        // Logs a line first so that the file is not empty when the viewer's content URI is read
        // back below.
        app.call("logJS", json("message" to "x"))
        app.call("openLogFile")
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("text/plain", intent.type)
        assertTrue(intent.data.toString().startsWith("content://com.example.govpn.fileprovider/"))
        // The viewer gets a file-provider content URI and a read grant, not a plain file path.
        assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        app.activity.contentResolver.openInputStream(intent.data!!)!!.use { assertTrue(it.readBytes().isNotEmpty()) }
    }

    @Test
    fun openLogFolderHandsTheFolderToAViewer() {
        app.call("openLogFolder")
        val intent = shadowOf(app.activity).nextStartedActivity
        assertEquals("resource/folder", intent.type)
        // The folder's URI ends with the canonical path of the log file's parent folder.
        assertTrue(intent.data.toString().endsWith(logFile.parentFile!!.canonicalPath))
    }

    @Test
    fun clearLogsEmptiesTheLogAndItsFile() {
        app.call("logJS", json("message" to "x"))
        app.call("clearLogs")
        assertEquals(emptyList<String>(), lines())
        // clearLogs truncates the file to zero bytes as well as emptying the list.
        assertEquals(0L, logFile.length())
    }
}
