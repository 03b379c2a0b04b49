/*
 * Exercises the server-list calls. Own servers saved with saveMyServers come back filled in and
 * survive a restart, and input that is not a list of servers rejects. Featured servers come from a
 * subscription at StandInServer's HTTP address. Pings measure TCP connects to each address, and
 * getAllServerPings covers both lists with one event per address.
 */
package com.example.govpn

import com.example.govpn.run.GoVPNApp
import java.net.ServerSocket
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ServersTest {
    /**
     * The first entry has countries but no type, and the second has a type but no countries, so
     * the test covers both defaults.
     */
    private val twoServers = """[{"name":"Home","address":"127.0.0.1:7","countries":["NL"]},
        {"name":"Work","address":"127.0.0.1:8","type":"proxy"}]"""

    /** Starts the app with a saved config that points the featured list at the stand-in server. */
    private fun startWithSubscription(): GoVPNApp {
        // Writes the saved config into the govpn preferences with commit before the app starts, so
        // the app starts with the subscription URL set.
        RuntimeEnvironment.getApplication().getSharedPreferences("govpn", 0).edit()
            .putString("config_json", json("SubscriptionBaseURL" to "http://" + StandInServer.http).toString()).commit()
        return GoVPNApp().start()
    }

    @Test
    fun savedServersAreListedAlsoAfterARestart() {
        val app = GoVPNApp().start()
        app.call("saveMyServers", json("json" to twoServers))
        app.stop()
        app.start()
        val servers = app.call("getMyServers").getJSONArray("servers")
        assertEquals(2, servers.length())
        // A missing type comes back as vpn and missing countries as an empty list, with the keys
        // in this order.
        assertEquals("""{"name":"Home","address":"127.0.0.1:7","countries":["NL"],"type":"vpn"}""", servers[0].toString())
        assertEquals("""{"name":"Work","address":"127.0.0.1:8","countries":[],"type":"proxy"}""", servers[1].toString())
    }

    @Test
    fun saveMyServersRejectsWhatIsNotAListOfServers() {
        val app = GoVPNApp().start()
        // A missing json option gives NO_JSON. An object instead of a list, or an entry with only
        // a name, gives SAVE_ERROR. The list stays empty afterwards.
        assertEquals("NO_JSON", app.rejection("saveMyServers"))
        assertEquals("SAVE_ERROR", app.rejection("saveMyServers", json("json" to """{"name":"a"}""")))
        assertEquals("SAVE_ERROR", app.rejection("saveMyServers", json("json" to """[{"name":"a"}]""")))
        assertEquals(0, app.call("getMyServers").getJSONArray("servers").length())
    }

    @Test
    fun featuredServersComeFromTheSubscription() {
        val servers = startWithSubscription().call("getFeaturedServers").getJSONArray("servers")
        assertEquals(2, servers.length())
        val free = servers.getJSONObject(0)
        // The two featured servers from the subscription: the first has id 1, countries NL and DE,
        // and is allowed; the second is not allowed.
        assertEquals(1, free.getLong("id"))
        assertEquals("[\"NL\",\"DE\"]", free.getJSONArray("countries").toString())
        assertTrue(free.getBoolean("allowed"))
        assertFalse(servers.getJSONObject(1).getBoolean("allowed"))
    }

    @Test
    fun getServerPingMeasuresTcpConnects() {
        val app = GoVPNApp().start()
        val open = app.call("getServerPing", json("address" to StandInServer.http))
        // StandInServer's HTTP port accepts the connect, so the ping succeeds with a non-negative
        // average.
        assertTrue(open.getBoolean("success"))
        assertTrue(open.getLong("avg_ms") >= 0)
        val closed = app.call("getServerPing", json("address" to "127.0.0.1:" + ServerSocket(0).use { it.localPort }))
        assertFalse(closed.getBoolean("success"))
        // A refused connect is a failure, not a not-available result.
        assertFalse(closed.getBoolean("na"))
        assertEquals("NO_ADDRESS", app.rejection("getServerPing"))
    }

    @Test
    fun getAllServerPingsCoversBothLists() {
        val app = startWithSubscription()
        val updates = app.events("serverPingUpdate")
        app.call("saveMyServers", json("json" to twoServers))
        val pings = app.call("getAllServerPings")
        // Ports 7 and 8 come from the own list, and 7000 and 7001 come from the subscription. The
        // result has one key per address.
        val addresses = listOf("127.0.0.1:7", "127.0.0.1:8", "127.0.0.1:7000", "127.0.0.1:7001")
        assertEquals(addresses.toSet(), pings.keys().asSequence().toSet())
        // After resolving, the app sends one serverPingUpdate event per address, each naming it
        // under the key Address.
        assertTrue(app.waitFor { updates.size == 4 })
        assertEquals(addresses.toSet(), updates.map { it.getString("Address") }.toSet())
    }
}
