package com.example.govpn

import com.example.govpn.run.GoVPNApp
import org.json.JSONObject

/** The stand-in server of stubs/, started once for the test JVM on the ports it is given. */
object StandInServer {
    private val addresses: Map<String, String> by lazy {
        val process = ProcessBuilder(
            System.getProperty("stub.server"), "-vpn", "127.0.0.1:0",
            "-http", "127.0.0.1:" + System.getProperty("stub.http.port"), "-data", "stubs/server/data"
        ).redirectError(ProcessBuilder.Redirect.INHERIT).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val lines = process.inputStream.bufferedReader()
        List(2) { lines.readLine().split(" ") }.associate { it[0] to it[1] }
    }
    val vpn: String get() = addresses.getValue("vpn")
    val http: String get() = addresses.getValue("http")
}

fun json(vararg pairs: Pair<String, Any>): JSONObject = JSONObject(pairs.toMap())

/** Collects the plugin's events of one name as they arrive. */
fun GoVPNApp.events(name: String): MutableList<JSONObject> = mutableListOf<JSONObject>().also { list -> addListener(name) { list.add(it) } }

fun GoVPNApp.rejection(method: String, options: JSONObject = JSONObject()): String =
    try {
        call(method, options)
        "resolved"
    } catch (e: GoVPNApp.Rejection) {
        e.message
    }
