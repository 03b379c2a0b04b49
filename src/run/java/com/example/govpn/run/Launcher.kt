package com.example.govpn.run

import java.io.File
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.json.JSONException
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's start on this machine: launches MainActivity under Robolectric, Android's stand-in
 * (JUnit only hosts Robolectric's sandbox), and reads the web page's calls from standard input,
 * one a line: `method {json options}`. It prints each call's resolved data or its rejection, and
 * each plugin event as it arrives. `tunnelEcho {}` sends an ICMP echo request into the VPN
 * interface and prints what comes back. The app's files and preferences are kept in the folder
 * that the property govpn.data names (target/app-data), so a restart finds them.
 */
@RunWith(RobolectricTestRunner::class)
class Launcher {
    private val events = listOf(
        "guiStatus", "log", "serverPingUpdate", "downloadProgress", "downloadExists", "whoamiIP", "i18nError"
    )

    @Test
    fun run() {
        keepAppData(File(System.getProperty("govpn.data", "target/app-data")))
        val app = GoVPNApp().start()
        events.forEach { event -> app.addListener(event) { println("event $event $it") } }
        val lines = LinkedBlockingQueue<String>()
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(lines::put)
            lines.put("")
        }
        println("GoVPN started. Calls: method {json options}, e.g. getAppVersion {}")
        while (true) {
            val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) {
                app.pump()
                continue
            }
            if (line.isEmpty()) break
            val method = line.substringBefore(' ')
            try {
                val options = JSONObject(line.substringAfter(' ', "{}"))
                if (method == "tunnelEcho") {
                    val reply = VpnInterface.exchange(VpnInterface.echoRequest())
                    println("tunnelEcho ${reply?.let { VpnInterface.describe(it) } ?: "no reply"}")
                } else {
                    println("$method resolved ${app.call(method, options)}")
                }
                generateSequence { shadowOf(app.activity).nextStartedActivity }.forEach {
                    println("activity started: ${it.action} ${it.data} ${it.type ?: ""} flags=${it.flags}")
                }
            } catch (e: GoVPNApp.Rejection) {
                println("$method rejected ${e.error}")
            } catch (e: JSONException) {
                println("$method: options are not a JSON object: ${e.message}")
            }
        }
        app.stop()
    }

    /** Points the app's files and preferences folders at [folder], which outlives the sandbox. */
    private fun keepAppData(folder: File) {
        val dataDir = RuntimeEnvironment.getApplication().dataDir
        for (name in listOf("files", "shared_prefs")) {
            val kept = File(folder, name).absoluteFile.apply { mkdirs() }
            val link = File(dataDir, name)
            link.deleteRecursively()
            Files.createSymbolicLink(link.toPath(), kept.toPath())
        }
    }
}

fun main() {
    val result = JUnitCore.runClasses(Launcher::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
