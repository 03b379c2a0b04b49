/*
 * Exercises the tunnel. A connect to StandInServer's VPN address brings it up, and both guiStatus
 * events and getStatus report it. An ICMP echo request written into the VPN interface comes back
 * as a reply and is counted and traced. The test also covers disconnect, failing connects followed
 * by one that works, and refused consent. connect resolves before the tunnel settles, so each step
 * waits on the collected guiStatus events.
 */
package com.example.govpn

import com.example.govpn.run.GoVPNApp
import com.example.govpn.run.VpnInterface
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class TunnelTest {
    private val app = GoVPNApp().start()
    /**
     * The listener is registered right after start, so statuses holds every guiStatus event of the
     * test, oldest first.
     */
    private val statuses = app.events("guiStatus")

    /**
     * Calls connect and pumps the app until a guiStatus event with the given status arrives, then
     * returns connect's resolved data.
     */
    private fun connect(server: String, marker: String, status: String): JSONObject {
        val result = app.call("connect", json("server" to server, "marker" to marker))
        assertTrue(app.waitFor { statuses.any { it.getString("status") == status } })
        return result
    }

    @Test
    fun connectBringsTheTunnelUp() {
        val result = connect(StandInServer.vpn, "m1", "connected")
        assertTrue(result.getBoolean("connected"))
        assertEquals(StandInServer.vpn, result.getString("server"))
        val status = app.call("getStatus")
        assertTrue(status.getBoolean("connected"))
        assertEquals(StandInServer.vpn, status.getString("server"))
        // The address in the last event must match getStatus, and it lies in 10.8.0.x.
        assertEquals(statuses.last().getString("assignedIP"), status.getString("assignedIP"))
        assertTrue(status.getString("assignedIP").startsWith("10.8.0."))
    }

    @Test
    fun echoRequestComesBackThroughTheTunnel() {
        // Tracing is turned on before connecting, so the app logs each packet that crosses the
        // tunnel.
        app.call("setTracePackets", json("enabled" to true))
        connect(StandInServer.vpn, "m1", "connected")
        val request = VpnInterface.echoRequest()
        // exchange writes the request into the network end of the VPN interface and waits up to 5
        // seconds for the first packet to come back.
        val reply = VpnInterface.exchange(request)!!
        // Byte 20 is the ICMP type after the 20-byte IPv4 header, and type 0 is an echo reply.
        assertEquals(0, reply[20].toInt())
        // The reply's destination address, bytes 16 to 19, is the request's source address, bytes
        // 12 to 15.
        assertArrayEquals(request.copyOfRange(12, 16), reply.copyOfRange(16, 20))
        val stats = app.call("getTrafficStats")
        // 28 bytes each way: a 20-byte IPv4 header plus an 8-byte ICMP message.
        assertEquals(28, stats.getLong("bytesOut"))
        assertEquals(28, stats.getLong("bytesIn"))
        val logs = app.call("getLogs").toString()
        assertTrue(logs, logs.contains("packet out len=28 10.0.0.2 -> 10.8.0.1 proto=1"))
        assertTrue(logs, logs.contains("packet in len=28 10.8.0.1 -> 10.0.0.2 proto=1"))
    }

    @Test
    fun disconnectTakesTheTunnelDown() {
        connect(StandInServer.vpn, "m1", "connected")
        app.call("disconnect")
        assertTrue(app.waitFor { statuses.last().getString("status") == "disconnected" })
        assertFalse(app.call("getStatus").getBoolean("connected"))
    }

    @Test
    fun failedConnectsEndInErrorAndALaterConnectWorks() {
        // An empty marker still lets connect resolve, but the tunnel ends in an error naming the
        // empty marker and then settles as disconnected.
        connect(StandInServer.vpn, "", "error")
        assertTrue(statuses.last { it.getString("status") == "error" }.getString("error").contains("empty marker"))
        assertFalse(app.call("getStatus").getBoolean("connected"))
        assertTrue(app.waitFor { statuses.last().getString("status") == "disconnected" })
        // Cleared so that the next waits see only the second connect's events.
        statuses.clear()
        // Nothing listens on this port once `use` closes it, so the connect ends in error.
        connect("127.0.0.1:" + ServerSocket(0).use { it.localPort }, "m1", "error")
        assertFalse(app.call("getStatus").getBoolean("connected"))
        assertTrue(app.waitFor { statuses.last().getString("status") == "disconnected" })
        // After two failures, a connect to StandInServer still reaches connected.
        connect(StandInServer.vpn, "m1", "connected")
    }

    @Test
    fun deniedConsentRejects() {
        app.consentGranted = false
        // With consentGranted false, GoVPNApp answers the consent screen with RESULT_CANCELED, and
        // connect rejects with VPN_PERMISSION_DENIED.
        assertEquals("VPN_PERMISSION_DENIED", app.rejection("connect", json("server" to StandInServer.vpn)))
    }
}
