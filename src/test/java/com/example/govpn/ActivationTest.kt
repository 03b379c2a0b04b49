/*
 * Exercises the plugin's activation-key calls through the bridge. A stored key must survive a stop
 * and start of the activity. StandInServer's HTTP side refuses validation, and the answer carries
 * its error text. With no reachable auth server, validateActivationKey still resolves, reporting
 * not valid with a non-empty error instead of rejecting.
 */
package com.example.govpn

import com.example.govpn.run.GoVPNApp
import java.net.ServerSocket
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivationTest {
    /**
     * JUnit builds a new instance for each test, so each test starts its own app through resume.
     */
    private val app = GoVPNApp().start()

    @Test
    fun keyIsStoredAlsoAfterARestart() {
        app.call("updateActivationKey", json("key" to "K-1"))
        assertEquals("K-1", app.call("getActivationKey").getString("key"))
        // stop destroys MainActivity and start builds a new one, so the key has to come back from
        // storage, not from memory.
        app.stop()
        app.start()
        assertEquals("K-1", app.call("getActivationKey").getString("key"))
    }

    @Test
    fun authServerRefusalLeavesTheKeyNotActivated() {
        app.call("updateActivationKey", json("key" to "K-1"))
        app.call("updateAuthServerAddr", json("address" to StandInServer.http))
        assertEquals(StandInServer.http, app.call("getAuthServerAddr").getString("address"))
        val answer = app.call("validateActivationKey", json("key" to "K-1"))
        assertFalse(answer.getBoolean("valid"))
        assertEquals("this stand-in server accepts no activation key", answer.getString("error"))
        val status = app.call("getActivationKeyStatus")
        // The status keeps having a key apart from its activation: the key is present, but the
        // refusal left it not activated.
        assertTrue(status.getBoolean("key"))
        assertFalse(status.getBoolean("activated"))
    }

    @Test
    fun noReachableAuthServerGivesNotValid() {
        // The first address is empty. The second is a port that ServerSocket(0) bound and `use`
        // closed at once, so nothing listens on it.
        for (address in listOf("", "127.0.0.1:" + ServerSocket(0).use { it.localPort })) {
            app.call("updateAuthServerAddr", json("address" to address))
            val answer = app.call("validateActivationKey", json("key" to "K-1"))
            assertFalse(answer.getBoolean("valid"))
            assertTrue(answer.getString("error").isNotEmpty())
        }
    }
}
