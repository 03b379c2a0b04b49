/*
 * Hosts the Capacitor web app, turns on WebView debugging, and registers GoVPNPlugin before the
 * bridge is built in super.onCreate.
 */
package com.example.govpn

import android.os.Bundle
import android.webkit.WebView

import com.getcapacitor.BridgeActivity

class MainActivity : BridgeActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        WebView.setWebContentsDebuggingEnabled(true)
        registerPlugin(GoVPNPlugin::class.java)
        super.onCreate(savedInstanceState)
    }
}
