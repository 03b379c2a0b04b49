package com.example.govpn.run

import android.app.Activity
import android.net.VpnService
import android.os.Looper
import com.example.govpn.MainActivity
import com.example.govpn.VPNService
import com.getcapacitor.MessageHandler
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowVpnService

/**
 * Runs the app under Robolectric and plays the parts of its web page and of Android: calls reach
 * the GoVPN plugin through the Capacitor bridge as the page's native-bridge.js sends them, results
 * and events come back through the scripts that the bridge evaluates, the VPN consent screen is
 * answered as the user would ([consentGranted]), and each service that the app starts is run
 * with the intent it was started with.
 */
class GoVPNApp {
    /** A call that the plugin rejected, with Capacitor's error object. */
    class Rejection(val error: JSONObject) : Exception(error.toString()) {
        override val message: String get() = error.optString("message")
    }

    private companion object {
        const val RESULT_PREFIX = "window.Capacitor.fromNative("
    }

    var consentGranted = true
    private var controller: ActivityController<MainActivity>? = null
    val activity: MainActivity get() = controller!!.get()
    private var service: ServiceController<VPNService>? = null
    private var startId = 0
    private var nextCallbackId = 0
    private val results = mutableMapOf<String, JSONObject>()
    private val listeners = mutableMapOf<String, (JSONObject) -> Unit>()

    /** Starts MainActivity as Android does, through resume. */
    fun start(): GoVPNApp {
        // What the device's decoder tells of each sound: a short clip, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        pump()
        return this
    }

    /** Ends the activity as Android does when the app is closed. */
    fun stop() {
        controller?.pause()?.stop()?.destroy()
        controller = null
        pump()
    }

    /**
     * Calls a plugin method and returns its resolved data, or throws [Rejection]. As Capacitor's
     * page side does, a method that the plugin's header does not list is rejected unsent.
     */
    fun call(method: String, options: JSONObject = JSONObject(), timeoutMs: Long = 20000): JSONObject {
        if (activity.bridge.getPlugin("GoVPN").methods.none { it.name == method }) {
            throw Rejection(
                JSONObject().put("message", "\"GoVPN.$method()\" is not implemented on android")
                    .put("code", "UNIMPLEMENTED")
            )
        }
        val id = send(method, options)
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            pump()
            val result = results.remove(id)
            if (result != null) {
                if (!result.getBoolean("success")) throw Rejection(result.getJSONObject("error"))
                return result.optJSONObject("data") ?: JSONObject()
            }
            Thread.sleep(5)
        }
        throw AssertionError("$method was not settled in $timeoutMs ms")
    }

    /** Registers a listener for a plugin event, as the page's addListener does. */
    fun addListener(event: String, listener: (JSONObject) -> Unit) {
        val id = send("addListener", JSONObject().put("eventName", event))
        listeners[id] = listener
    }

    /** Waits until [done] holds, running the app meanwhile. */
    fun waitFor(timeoutMs: Long = 20000, done: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < deadline) {
            pump()
            if (done()) return true
            Thread.sleep(10)
        }
        return false
    }

    private fun send(method: String, options: JSONObject): String {
        val id = (++nextCallbackId).toString()
        val bridge = shadowOf(activity.bridge.webView).getJavascriptInterface("androidBridge") as MessageHandler
        bridge.postMessage(
            JSONObject().put("callbackId", id).put("pluginId", "GoVPN").put("methodName", method)
                .put("options", options).toString()
        )
        return id
    }

    /** Runs the main looper and Android's part once, then hands the bridge's messages out. */
    fun pump() {
        shadowOf(Looper.getMainLooper()).idle()
        controller?.let { answerConsent(it.get()) }
        runStartedServices()
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            val script = RecordingWebView.scripts.poll() ?: break
            if (!script.startsWith(RESULT_PREFIX)) continue
            val data = JSONObject(script.removePrefix(RESULT_PREFIX).removeSuffix(")"))
            val id = data.getString("callbackId")
            val listener = listeners[id]
            if (listener != null) listener(data.optJSONObject("data") ?: JSONObject()) else results[id] = data
        }
    }

    private fun answerConsent(activity: Activity) {
        val consent = VpnService.prepare(activity) ?: return
        val started = shadowOf(activity).peekNextStartedActivityForResult() ?: return
        if (!started.intent.filterEquals(consent)) return
        shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).nextStartedActivity
        if (consentGranted) ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(
            started.intent, if (consentGranted) Activity.RESULT_OK else Activity.RESULT_CANCELED, null
        )
    }

    private fun runStartedServices() {
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = application.nextStartedService ?: break
            val running = service ?: Robolectric.buildService(VPNService::class.java, intent).create()
            service = running
            running.withIntent(intent).startCommand(0, ++startId)
        }
        service?.let { if (shadowOf(it.get()).isStoppedBySelf) { it.destroy(); service = null } }
    }
}
