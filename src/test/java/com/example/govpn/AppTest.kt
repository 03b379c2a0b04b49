/*
 * Confirms that the bridge registers GoVPN as a GoVPNPlugin and that a call through it resolves
 * getAppVersion with 1.0.0.
 */
package com.example.govpn

import com.example.govpn.run.GoVPNApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppTest {
    @Test
    fun bridgeDeliversGetAppVersionToThePlugin() {
        val app = GoVPNApp().start()
        assertTrue(app.activity.bridge.getPlugin("GoVPN").instance is GoVPNPlugin)
        assertEquals("1.0.0", app.call("getAppVersion").getString("version"))
    }
}
