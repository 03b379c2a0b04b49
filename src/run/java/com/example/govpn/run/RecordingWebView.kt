package com.example.govpn.run

import android.webkit.ValueCallback
import android.webkit.WebView
import java.util.concurrent.ConcurrentLinkedQueue
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/**
 * Stand-in for the WebView's JavaScript engine: keeps every script that the bridge evaluates, so
 * that the page's side (GoVPNApp) reads the results and events that Capacitor sends it.
 */
@Implements(WebView::class)
class RecordingWebView : ShadowWebView() {
    companion object {
        val scripts = ConcurrentLinkedQueue<String>()
    }

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts.add(script)
        super.evaluateJavascript(script, callback)
    }
}
