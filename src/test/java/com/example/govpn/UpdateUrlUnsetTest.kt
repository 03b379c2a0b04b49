package com.example.govpn

import com.example.govpn.run.GoVPNApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs in a JVM of its own, without GOVPN_UPDATE_URL. */
@RunWith(RobolectricTestRunner::class)
class UpdateUrlUnsetTest {
    @Test
    fun checkForUpdateRejects() {
        assertEquals("CHECK_ERROR", GoVPNApp().start().rejection("checkForUpdate"))
    }
}
