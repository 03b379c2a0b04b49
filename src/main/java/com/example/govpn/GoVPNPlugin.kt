/*
 * Connects a Capacitor web layer to native VPN and updater cores. The @PluginMethod functions read
 * arguments from the PluginCall, call vpnCore, updaterCore or an Android API, and then resolve or
 * reject the call. load() must run first: it creates both cores, registers this object as their
 * event listener and restores the config JSON saved in the "govpn" shared preferences. Most
 * setters write the config back there after changing the core, so the next load restores it.
 * Connecting may first pass through the VpnService consent prompt, then hands server and marker to
 * VPNService by intent. Slow calls run on an IO coroutine scope and resolve on the main thread,
 * while core events come back through onEvent as JSObjects under camelCase names.
 */
package com.example.govpn

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.VpnService
import android.os.Build
import androidx.activity.result.ActivityResult
import androidx.core.content.FileProvider
import com.getcapacitor.JSObject
import com.getcapacitor.Plugin
import com.getcapacitor.PluginCall
import com.getcapacitor.PluginMethod
import com.getcapacitor.annotation.ActivityCallback
import com.getcapacitor.annotation.CapacitorPlugin
import core.Core
import core.EventListener
import core.UpdaterService
import core.VPNCore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener

@CapacitorPlugin(name = "GoVPN")
class GoVPNPlugin : Plugin(), EventListener {

    /**
     * Held in the companion, so the cores are static: every plugin instance shares the same two
     * objects, and reading either before load() has run throws
     * UninitializedPropertyAccessException.
     */
    companion object {
        const val VPN_REQUEST_CODE = 1001
        lateinit var vpnCore: VPNCore
        lateinit var updaterCore: UpdaterService
    }

    /**
     * Background work for connect, disconnect, key validation and update checks runs here on the
     * IO dispatcher; handleOnDestroy cancels the whole scope.
     */
    private val scope = CoroutineScope(Dispatchers.IO)
    private var pendingConnectCall: PluginCall? = null
    /**
     * Connect arguments are kept across the consent activity, because onVPNPermissionResult
     * receives only the call and the result; a second connect before that result arrives
     * overwrites them.
     */
    private var savedServer: String? = null
    private var savedMarker: String? = null
    /**
     * handleOnDestroy releases every player stored in this map.
     */
    private val soundPlayers = mutableMapOf<String, MediaPlayer>()

    // Helper functions для совместимости с JSObject и JSONArray
    fun JSObject.putAny(key: String, value: Any?): JSObject {
        // Forwards to JSObject.put with the value cast to Any, so the Any overload is picked
        // whatever the static type of the argument.
        return put(key, value as Any)
    }

    /**
     * Lets callers append nullable or mixed values through JSONArray.put(Object).
     */
    private fun JSONArray.putAny(value: Any?): JSONArray {
        return put(value)
    }

    /**
     * Order matters here: updaterCore takes its app version from vpnCore, and both cores get this
     * object as listener before any config is loaded, so any events raised while loading already
     * reach onEvent.
     */
    override fun load() {
        vpnCore = Core.newVPNCore()
        updaterCore = Core.newUpdaterService()
        
        vpnCore.setEventListener(this)
        updaterCore.setEventListener(this)
        updaterCore.setAppVersion(vpnCore.appVersion)
        
        val prefs = activity.getSharedPreferences("govpn", Context.MODE_PRIVATE)
        // A missing key and a stored empty value both skip loadConfig, leaving the core's config
        // as it was when created.
        val configJson = prefs.getString("config_json", "") ?: ""
        if (configJson.isNotEmpty()) {
            vpnCore.loadConfig(configJson)
        }
        // The servers list and the activation key are both given the app's private files directory
        // as their path.
        val serversPath = context.filesDir.absolutePath
        vpnCore.setMyServersPath(serversPath)
        vpnCore.setActivationKeyPath(serversPath)
    }

    /**
     * Pending coroutines are cancelled and stored players released before Capacitor's own teardown
     * runs.
     */
    override fun handleOnDestroy() {
        scope.cancel()
        soundPlayers.values.forEach { it.release() }
        super.handleOnDestroy()
    }

    @PluginMethod
    fun connect(call: PluginCall) {
        // Missing arguments fall back to the stored config, and an empty stored marker becomes
        // "TEST". A marker argument of "" is passed on unchanged, because ifEmpty applies only to
        // the config value.
        val server = call.getString("server") ?: vpnCore.config.server
        val marker = call.getString("marker") ?: vpnCore.config.marker.ifEmpty { "TEST" }

        // VpnService.prepare returns null when the app already holds VPN consent; otherwise it
        // returns the system consent intent, which must be shown before the service is started.
        val intent = VpnService.prepare(context)
        if (intent != null) {
            savedServer = server
            savedMarker = marker
            // Capacitor calls onVPNPermissionResult with this same call when the consent activity
            // finishes.
            startActivityForResult(call, intent, "onVPNPermissionResult")
        } else {
            doConnect(call, server, marker)
        }
    }

    @ActivityCallback
    private fun onVPNPermissionResult(call: PluginCall, result: ActivityResult) {
        // Saved values are read and then cleared so a later result never reuses them; if they are
        // null, the same config fallbacks as in connect apply.
        val server = savedServer ?: vpnCore.config.server
        val marker = savedMarker ?: vpnCore.config.marker.ifEmpty { "TEST" }
        savedServer = null
        savedMarker = null

        // Only RESULT_OK counts as consent; backing out or cancelling the dialog gives the
        // rejection.
        if (result.resultCode == Activity.RESULT_OK) {
            doConnect(call, server, marker)
        } else {
            call.reject("VPN_PERMISSION_DENIED", "User denied VPN permission")
        }
    }

    /**
     * Resolves with connected true as soon as the start request is sent, without waiting for
     * VPNService to report a working tunnel. Any exception thrown while starting the service
     * becomes CONNECTION_ERROR.
     */
    private fun doConnect(call: PluginCall, server: String, marker: String) {
        scope.launch {
            try {
                val serviceIntent = Intent(context, VPNService::class.java).apply {
                    action = VPNService.ACTION_CONNECT
                    putExtra("server", server)
                    putExtra("marker", marker)
                }
                // From API 26, a service started from the background must become a foreground
                // service, so startForegroundService is used there and startService on older
                // versions.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(serviceIntent)
                } else {
                    context.startService(serviceIntent)
                }
                withContext(Dispatchers.Main) {
                    val ret = JSObject()
                    ret.putAny("connected", true)
                    ret.putAny("server", server)
                    call.resolve(ret)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    call.reject("CONNECTION_ERROR", e.message)
                }
            }
        }
    }

    @PluginMethod
    fun disconnect(call: PluginCall) {
        scope.launch {
            try {
                val serviceIntent = Intent(context, VPNService::class.java).apply {
                    action = VPNService.ACTION_DISCONNECT
                }
                // Disconnect uses plain startService on every version; resolving only means that
                // the ACTION_DISCONNECT intent was handed over.
                context.startService(serviceIntent)
                withContext(Dispatchers.Main) {
                    call.resolve()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    call.reject("DISCONNECT_ERROR", e.message)
                }
            }
        }
    }

    @PluginMethod
    fun getStatus(call: PluginCall) {
        // Reads the core's status snapshot on the calling thread.
        val status = vpnCore.status
        val ret = JSObject()
        ret.putAny("connected", status.connected)
        ret.putAny("server", status.server)
        ret.putAny("assignedIP", status.assignedIP)
        call.resolve(ret)
    }

    @PluginMethod
    fun getConfig(call: PluginCall) {
        // The saved config string is turned straight into a JSObject, whose constructor throws if
        // the string is not a JSON object.
        val configJson = vpnCore.saveConfig()
        call.resolve(JSObject(configJson))
    }

    @PluginMethod
    fun updateConfig(call: PluginCall) {
        // Each missing string becomes "" and all defaults to true. All six values reach the core
        // in one call, and then the whole config is persisted.
        val server = call.getString("server") ?: ""
        val marker = call.getString("marker") ?: ""
        val all = call.getBoolean("all", true) ?: true
        val exclude = call.getString("exclude") ?: ""
        val include = call.getString("include") ?: ""
        val configFile = call.getString("config") ?: ""

        vpnCore.updateConfig(
            server,
            marker,
            all,
            exclude,
            include,
            configFile
        )
        saveConfigToPrefs()
        call.resolve()
    }

    @PluginMethod
    fun updateServer(call: PluginCall) {
        val server = call.getString("server")
        // Only a missing server is rejected; an empty string is passed on to the core.
        if (server == null) {
            call.reject("NO_SERVER")
            return
        }
        vpnCore.updateServer(server)
        saveConfigToPrefs()
        call.resolve()
    }

    @PluginMethod
    fun updateMarker(call: PluginCall) {
        val marker = call.getString("marker")
        // Same rule as updateServer: only a missing marker is rejected.
        if (marker == null) {
            call.reject("NO_MARKER")
            return
        }
        vpnCore.updateMarker(marker)
        saveConfigToPrefs()
        call.resolve()
    }

    @PluginMethod
    fun updateTheme(call: PluginCall) {
        // A missing theme means "dark"; any other value, such as "light", selects MODE_NIGHT_NO
        // for the native UI.
        val theme = call.getString("theme") ?: "dark"
        vpnCore.updateTheme(theme)
        saveConfigToPrefs()
        androidx.appcompat.app.AppCompatDelegate.setDefaultNightMode(
            if (theme == "dark") androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_YES
            else androidx.appcompat.app.AppCompatDelegate.MODE_NIGHT_NO
        )
        call.resolve()
    }

/**
 * The language goes into the config JSON and is also stored under its own "language" key in the
 * same preferences file.
 */
@PluginMethod
fun updateLanguage(call: PluginCall) {
    val language = call.getString("language") ?: "en"
    vpnCore.updateLanguage(language)
    saveConfigToPrefs()
    
    // Сохраняем язык отдельно
    val prefs = activity.getSharedPreferences("govpn", Context.MODE_PRIVATE)
    prefs.edit().putString("language", language).apply()
    
    call.resolve()
}

    @PluginMethod
    fun updateActivationKey(call: PluginCall) {
        // A missing key is stored as an empty string.
        val key = call.getString("key") ?: ""
        vpnCore.updateActivationKey(key)
        saveConfigToPrefs()
        call.resolve()
    }

    /**
     * Persists the core's current config without changing it.
     */
    @PluginMethod
    fun saveConfig(call: PluginCall) {
        saveConfigToPrefs()
        call.resolve()
    }

    /**
     * Replaces the stored config with the core's full serialization, which load reads back. apply
     * writes to disk asynchronously, but readers of the same preferences see the new value at
     * once.
     */
    private fun saveConfigToPrefs() {
        val prefs = activity.getSharedPreferences("govpn", Context.MODE_PRIVATE)
        val configJson = vpnCore.saveConfig()
        prefs.edit().putString("config_json", configJson).apply()
    }

    @PluginMethod
    fun getTrafficStats(call: PluginCall) {
        // Byte and MB figures are copied exactly as the core reports them.
        val stats = vpnCore.getTrafficStats()
        val ret = JSObject()
        ret.putAny("bytesIn", stats.bytesIn)
        ret.putAny("bytesOut", stats.bytesOut)
        ret.putAny("mbIn", stats.mbIn)
        ret.putAny("mbOut", stats.mbOut)
        call.resolve(ret)
    }

    @PluginMethod
    fun getAllServerPings(call: PluginCall) {
        // The core returns a JSON array with capitalized keys. Each entry is renamed to snake_case
        // and stored under its address, so the result maps address to ping data. With duplicate
        // addresses the last entry wins, and a missing field makes the matching get call throw.
        val pingsJson = vpnCore.getAllServerPingsJSON()
        val ret = JSObject()
        val arr = JSONArray(pingsJson)
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val item = JSObject()
            item.putAny("address", obj.getString("Address"))
            item.putAny("host", obj.getString("Host"))
            item.putAny("avg_ms", obj.getLong("AvgMs"))
            item.putAny("min_ms", obj.getLong("MinMs"))
            item.putAny("max_ms", obj.getLong("MaxMs"))
            item.putAny("success", obj.getBoolean("Success"))
            item.putAny("na", obj.getBoolean("Na"))
            ret.put(obj.getString("Address"), item)
        }
        call.resolve(ret)
    }

    @PluginMethod
    fun getServerPing(call: PluginCall) {
        val address = call.getString("address")
        if (address == null) {
            call.reject("NO_ADDRESS")
            return
        }
        // Returns only address, average, success and na, without the min and max given by
        // getAllServerPings.
        val result = vpnCore.getServerPing(address)
        val ret = JSObject()
        ret.putAny("address", result.address)
        ret.putAny("avg_ms", result.avgMs)
        ret.putAny("success", result.success)
        ret.putAny("na", result.na)
        call.resolve(ret)
    }

    @PluginMethod
    fun getLogs(call: PluginCall) {
        val logs = vpnCore.getLogsString()
        val ret = JSObject()
        val logsArray = JSONArray()
        // Splits on "\n" and drops empty pieces, so "a\n\nb\n" gives ["a","b"]; a "\r" before a
        // newline stays on its line.
        logs.split("\n").filter { it.isNotEmpty() }.forEach { logsArray.putAny(it) }
        ret.putAny("logs", logsArray)
        call.resolve(ret)
    }

    @PluginMethod
    fun clearLogs(call: PluginCall) {
        vpnCore.clearLogs()
        call.resolve()
    }

    @PluginMethod
    fun getLogFilePath(call: PluginCall) {
        val path = vpnCore.getLogFilePath()
        val ret = JSObject()
        ret.putAny("path", path)
        call.resolve(ret)
    }

    @PluginMethod
    fun logJS(call: PluginCall) {
        // The level defaults to INFO and the message to an empty string before both go to the
        // core's log.
        val level = call.getString("level") ?: "INFO"
        val message = call.getString("message") ?: ""
        vpnCore.logJS(level, message)
        call.resolve()
    }

    @PluginMethod
    fun openLogFile(call: PluginCall) {
        try {
            val logFile = java.io.File(vpnCore.getLogFilePath())
            // The authority must match a FileProvider declared in the manifest. A file outside its
            // configured paths makes getUriForFile throw IllegalArgumentException, which is
            // rejected as OPEN_ERROR, just as a missing viewer app is.
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                logFile
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, "text/plain")
                // Without this grant, the receiving app cannot read the content URI.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject("OPEN_ERROR", e.message)
        }
    }

    @PluginMethod
    fun openLogFolder(call: PluginCall) {
        try {
            val logFile = java.io.File(vpnCore.getLogFilePath())
            // parentFile is null for a path with no parent part, such as a bare file name.
            val folder = logFile.parentFile
            if (folder == null) {
                call.reject("NO_FOLDER")
                return
            }
            val uri = FileProvider.getUriForFile(
                context,
                "${context.packageName}.fileprovider",
                folder
            )
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // resource/folder is not a standard MIME type, so no app may match it;
                // startActivity then throws and the call ends in OPEN_ERROR.
                setDataAndType(uri, "resource/folder")
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject("OPEN_ERROR", e.message)
        }
    }

    @PluginMethod
    fun copyToClipboard(call: PluginCall) {
        val text = call.getString("text")
        if (text == null) {
            call.reject("NO_TEXT")
            return
        }
        // The clip label is "text", and the call resolves once the clip is set.
        val clipboard = activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText("text", text)
        clipboard.setPrimaryClip(clip)
        call.resolve()
    }

    @PluginMethod
    fun openURL(call: PluginCall) {
        val url = call.getString("url")
        if (url == null) {
            call.reject("NO_URL")
            return
        }
        try {
            // Uri.parse does not validate the string. A URL no app can handle makes startActivity
            // throw ActivityNotFoundException, which is rejected as OPEN_ERROR.
            val intent = Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url))
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject("OPEN_ERROR", e.message)
        }
    }

    @PluginMethod
    fun getSoundsEnabled(call: PluginCall) {
        val enabled = vpnCore.soundsEnabled
        val ret = JSObject()
        ret.putAny("enabled", enabled)
        call.resolve(ret)
    }

    @PluginMethod
    fun setSoundsEnabled(call: PluginCall) {
        // A missing flag enables sounds.
        val enabled = call.getBoolean("enabled", true) ?: true
        vpnCore.setSoundsEnabled(enabled)
        saveConfigToPrefs()
        call.resolve()
    }

    @PluginMethod
    fun getSoundVolume(call: PluginCall) {
        val volume = vpnCore.getSoundVolume()
        val ret = JSObject()
        ret.putAny("volume", volume)
        call.resolve(ret)
    }

    @PluginMethod
    fun setSoundVolume(call: PluginCall) {
        // A missing volume means 0.5. The float is widened to Double for the core, and
        // playAndroidSound narrows it back to float later.
        val volume = call.getFloat("volume", 0.5f) ?: 0.5f
        vpnCore.setSoundVolume(volume.toDouble())
        saveConfigToPrefs()
        call.resolve()
    }

    @PluginMethod
    fun playSound(call: PluginCall) {
        // Resolves at once whatever happens during playback; failures are only printed.
        val name = call.getString("name") ?: "click"
        playAndroidSound(name)
        call.resolve()
    }

    @PluginMethod
    fun playClickSound(call: PluginCall) {
        playAndroidSound("click")
        call.resolve()
    }

    /**
     * Plays public/sounds/<name>.mp3 from the app assets, so "click" gives
     * "public/sounds/click.mp3". Nothing plays when sounds are off or the volume is 0 or below,
     * and the same volume goes to both channels. openFd needs the asset stored uncompressed and
     * throws otherwise, which lands in the catch.
     */
    private fun playAndroidSound(name: String) {
        if (!vpnCore.soundsEnabled) return
        val volume = vpnCore.getSoundVolume().toFloat()
        if (volume <= 0f) return

        val assetPath = "public/sounds/$name.mp3"
        var mediaPlayer: MediaPlayer? = null
        try {
            val fd = context.assets.openFd(assetPath)
            mediaPlayer = MediaPlayer()
            // The player keeps its own copy of the descriptor, so the asset's is closed at once.
            fd.use { mediaPlayer.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength()) }
            mediaPlayer.setVolume(volume, volume)
            // Each call uses a fresh player, released by its own completion listener, or here
            // when it fails before it starts.
            mediaPlayer.setOnCompletionListener { it.release() }
            // prepare blocks until the player is ready, and start must come after it.
            mediaPlayer.prepare()
            mediaPlayer.start()
        } catch (e: Exception) {
            mediaPlayer?.release()
            e.printStackTrace()
        }
    }

    @PluginMethod
    fun getTracePackets(call: PluginCall) {
        val enabled = vpnCore.getTracePackets()
        val ret = JSObject()
        ret.putAny("enabled", enabled)
        call.resolve(ret)
    }

    @PluginMethod
    fun setTracePackets(call: PluginCall) {
        // Packet tracing stays off unless enabled is passed as true.
        val enabled = call.getBoolean("enabled", false) ?: false
        vpnCore.setTracePackets(enabled)
        saveConfigToPrefs()
        call.resolve()
    }

    @PluginMethod
    fun getAppVersion(call: PluginCall) {
        val version = vpnCore.appVersion
        val ret = JSObject()
        ret.putAny("version", version)
        call.resolve(ret)
    }

    @PluginMethod
    fun quit(call: PluginCall) {
        // The core is told to quit first, then every activity in the task finishes and the process
        // is killed. The call is never resolved, because the process ends before any result could
        // reach JavaScript.
        vpnCore.gracefulQuit()
        activity.finishAffinity()
        android.os.Process.killProcess(android.os.Process.myPid())
        System.exit(0)
    }

    @PluginMethod
    fun gracefulQuit(call: PluginCall) {
        // Unlike quit, this calls the core's gracefulQuit without finishing activities or the
        // process, then resolves.
        vpnCore.gracefulQuit()
        call.resolve()
    }

    @PluginMethod
    fun getMyServers(call: PluginCall) {
        // These entries use lower-case keys. countries is optional and defaults to an empty array,
        // and a missing type defaults to "vpn", so an entry with only name and address gives
        // countries [] and type "vpn". name and address are required, and a missing one makes
        // getString throw.
        val json = vpnCore.getMyServersJSON()
        val ret = JSObject()
        val entries = JSONArray(json)
        val serversArr = JSONArray()
        for (i in 0 until entries.length()) {
            val obj = entries.getJSONObject(i)
            val server = JSObject()
            server.putAny("name", obj.getString("name"))
            server.putAny("address", obj.getString("address"))
            val countriesArr = JSONArray()
            if (obj.has("countries")) {
                val countries = obj.getJSONArray("countries")
                for (j in 0 until countries.length()) {
                    countriesArr.putAny(countries.getString(j))
                }
            }
            server.putAny("countries", countriesArr)
            server.putAny("type", if (obj.has("type")) obj.getString("type") else "vpn")
            serversArr.putAny(server)
        }
        ret.putAny("servers", serversArr)
        call.resolve(ret)
    }

    @PluginMethod
    fun saveMyServers(call: PluginCall) {
        // The JSON string goes to the core unparsed, and any exception from the core becomes
        // SAVE_ERROR. The config preferences are not rewritten here.
        val json = call.getString("json")
        if (json == null) {
            call.reject("NO_JSON", "Missing json parameter")
            return
        }
        try {
            vpnCore.saveMyServersJSON(json)
            call.resolve()
        } catch (e: Exception) {
            call.reject("SAVE_ERROR", e.message)
        }
    }

    @PluginMethod
    fun getFeaturedServers(call: PluginCall) {
        // Keys here are capitalized and all are required, Countries included, unlike in
        // getMyServers.
        val json = vpnCore.getFeaturedServersJSON()
        val ret = JSObject()
        val arr = JSONArray(json)
        val serversArr = JSONArray()
        for (i in 0 until arr.length()) {
            val obj = arr.getJSONObject(i)
            val item = JSObject()
            item.putAny("id", obj.getLong("ID"))
            item.putAny("name", obj.getString("Name"))
            item.putAny("address", obj.getString("Address"))
            val countriesArr = JSONArray()
            val countries = obj.getJSONArray("Countries")
            for (j in 0 until countries.length()) {
                countriesArr.putAny(countries.getString(j))
            }
            item.putAny("countries", countriesArr)
            item.putAny("allowed", obj.getBoolean("Allowed"))
            serversArr.putAny(item)
        }
        ret.putAny("servers", serversArr)
        call.resolve(ret)
    }

    @PluginMethod
    fun getActivationKey(call: PluginCall) {
        val key = vpnCore.activationKey
        val ret = JSObject()
        ret.putAny("key", key)
        call.resolve(ret)
    }

    @PluginMethod
    fun validateActivationKey(call: PluginCall) {
        // Validation runs on the IO scope. The core's result must be a JSON object and is copied
        // key by key, so JavaScript gets whatever fields the core returns. A missing key is sent
        // as an empty string, and a non-object result makes JSONObject throw, giving
        // VALIDATION_ERROR.
        val key = call.getString("key") ?: ""
        scope.launch {
            try {
                val result = vpnCore.validateActivationKey(key)
                val jsonResult = JSONObject(result)
                val ret = JSObject()
                jsonResult.keys().forEach { k -> 
                    ret.putAny(k, jsonResult.get(k)) 
                }
                withContext(Dispatchers.Main) {
                    call.resolve(ret)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    call.reject("VALIDATION_ERROR", e.message)
                }
            }
        }
    }

    @PluginMethod
    fun getActivationKeyStatus(call: PluginCall) {
        // Same key-by-key copy as validateActivationKey, but done synchronously on the calling
        // thread.
        try {
            val resultStr = vpnCore.getActivationKeyStatus()
            val resultObj = JSONObject(resultStr)
            val ret = JSObject()
            resultObj.keys().forEach { k ->
                ret.putAny(k, resultObj.get(k))
            }
            call.resolve(ret)
        } catch (e: Exception) {
            call.reject("STATUS_ERROR", e.message)
        }
    }

    @PluginMethod
    fun getAuthServerAddr(call: PluginCall) {
        val addr = vpnCore.getAuthServerAddr()
        val ret = JSObject()
        ret.putAny("address", addr)
        call.resolve(ret)
    }

    @PluginMethod
    fun updateAuthServerAddr(call: PluginCall) {
        // A missing address is stored as an empty string.
        val addr = call.getString("address") ?: ""
        vpnCore.updateAuthServerAddr(addr)
        saveConfigToPrefs()
        call.resolve()
    }

    @PluginMethod
    fun getI18nStatus(call: PluginCall) {
        // AvailableLanguages stays a JSONArray in the result, and all three fields must exist or
        // the get calls throw.
        val statusJson = vpnCore.getI18nStatusJSON()
        val statusObj = JSONObject(statusJson)
        val ret = JSObject()
        ret.putAny("available_languages", statusObj.getJSONArray("AvailableLanguages"))
        ret.putAny("default_language", statusObj.getString("DefaultLanguage"))
        ret.putAny("schema_version", statusObj.getString("SchemaVersion"))
        call.resolve(ret)
    }
    
    @PluginMethod
    fun getLanguage(call: PluginCall) {
        // Reads the language from the core's config, not from the separate "language" preference
        // written by updateLanguage.
        val config = vpnCore.getConfig()
        val ret = JSObject()
        ret.putAny("language", config.language)
        call.resolve(ret)
    }
    
    @PluginMethod
    fun getSystemLanguage(call: PluginCall) {
        // Only the language code is compared and the region is ignored, so Ukrainian in any region
        // gives "uk" and an unsupported language such as "de" gives "en".
        val systemLang = java.util.Locale.getDefault().language
        val supportedLanguages = setOf("en", "ru", "be", "et", "ka", "kk", "lt", "pl", "uk")
        val language = if (systemLang in supportedLanguages) systemLang else "en"
        
        val ret = JSObject()
        ret.putAny("language", language)
        call.resolve(ret)
    }

    @PluginMethod
    fun isFirstRun(call: PluginCall) {
        val firstRun = vpnCore.isFirstRun()
        val ret = JSObject()
        ret.putAny("firstRun", firstRun)
        call.resolve(ret)
    }

    @PluginMethod
    fun firstRunFalse(call: PluginCall) {
        // Clears the core's first-run flag and then persists the config.
        vpnCore.firstRunFalse()
        saveConfigToPrefs()
        call.resolve()
    }

    @PluginMethod
    fun checkForUpdate(call: PluginCall) {
        scope.launch {
            try {
                // The update check runs on the IO scope; the info fields are copied unchanged and
                // the call resolves on the main thread.
                val info = updaterCore.checkForUpdate()
                val ret = JSObject()
                ret.putAny("version", info.version)
                ret.putAny("timestamp", info.timestamp)
                ret.putAny("downloadUrl", info.downloadURL)
                ret.putAny("fileName", info.fileName)
                ret.putAny("fileSize", info.fileSize)
                ret.putAny("isUpdateAvailable", info.isUpdateAvailable)
                withContext(Dispatchers.Main) {
                    call.resolve(ret)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    call.reject("CHECK_ERROR", e.message)
                }
            }
        }
    }

    @PluginMethod
    fun startDownload(call: PluginCall) {
        // Resolves as soon as the core accepts the request. Progress is read later through
        // getDownloadProgress, or through any download_progress events, which onEvent forwards as
        // downloadProgress.
        updaterCore.startDownload()
        call.resolve()
    }

    @PluginMethod
    fun startMockDownload(call: PluginCall) {
        updaterCore.startMockDownload()
        call.resolve()
    }

    @PluginMethod
    fun getDownloadProgress(call: PluginCall) {
        // A snapshot of the current download; openDownload reads filePath from this same call.
        val progress = updaterCore.getDownloadProgress()
        val ret = JSObject()
        ret.putAny("percentage", progress.percentage)
        ret.putAny("status", progress.status)
        ret.putAny("bytesDownloaded", progress.bytesDownloaded)
        ret.putAny("totalBytes", progress.totalBytes)
        ret.putAny("filePath", progress.filePath)
        ret.putAny("error", progress.error)
        call.resolve(ret)
    }

    @PluginMethod
    fun runInstaller(call: PluginCall) {
        // Opens the downloaded file with the APK MIME type so the system package installer can
        // take it.
        openDownload(call, false, "application/vnd.android.package-archive")
    }

    @PluginMethod
    fun openDownloadFolder(call: PluginCall) {
        // Opens the parent folder of the downloaded file instead of the file itself.
        openDownload(call, true, "resource/folder")
    }

    /**
     * Hands the downloaded update, or its folder, to a viewer through the FileProvider as
     * openLogFile and openLogFolder do with the log.
     */
    private fun openDownload(call: PluginCall, folder: Boolean, type: String) {
        try {
            // An empty filePath, as before any download, throws FileNotFoundException, so the call
            // is rejected with OPEN_ERROR.
            val path = updaterCore.getDownloadProgress().filePath
            val file = java.io.File(path.ifEmpty { throw java.io.FileNotFoundException("No download") })
            // With folder true, the parent directory is shared; it is null only for a path without
            // a parent part.
            val target = if (folder) file.parentFile else file
            if (target == null) {
                call.reject("NO_FOLDER")
                return
            }
            val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", target)
            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, type)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            context.startActivity(intent)
            call.resolve()
        } catch (e: Exception) {
            call.reject("OPEN_ERROR", e.message)
        }
    }

    @PluginMethod
    fun downloadExists(call: PluginCall) {
        val exists = updaterCore.downloadExists()
        val ret = JSObject()
        ret.putAny("exists", exists)
        call.resolve(ret)
    }

    @PluginMethod
    fun checkDownloadExists(call: PluginCall) {
        // Resolves without data, unlike downloadExists, which returns the flag.
        updaterCore.checkDownloadExists()
        call.resolve()
    }

    @PluginMethod
    fun setUseMock(call: PluginCall) {
        // Mock mode stays off unless useMock is passed as true.
        val useMock = call.getBoolean("useMock", false) ?: false
        updaterCore.setUseMock(useMock)
        call.resolve()
    }

    @PluginMethod
    fun isMockMode(call: PluginCall) {
        val mock = updaterCore.isMockMode()
        val ret = JSObject()
        ret.putAny("mock", mock)
        call.resolve(ret)
    }

    /**
     * Object payloads are copied key by key. Any other payload is parsed as a single JSON value,
     * e.g. "42" becomes the number 42 and "[1,2]" a JSONArray. If parsing throws or leaves text
     * over, the raw string is kept.
     */
    override fun onEvent(event: String, data: String) {
        // ret is what JavaScript receives: either the fields of an object payload, or one value
        // under a key chosen by the event name.
        val ret = JSObject()
        var foundJson = false
        
        try {
            // JSONObject throws JSONException for anything that is not a single JSON object, such
            // as "42" or a plain log line.
            val jsonObj = JSONObject(data)
            jsonObj.keys().forEach { key -> ret.putAny(key, jsonObj.get(key)) }
            foundJson = true
        } catch (e: org.json.JSONException) {
            // Not JSON, try to parse as primitive
        }
        
        if (!foundJson) {
            var parsedValue: Any = data
            try {
                // nextValue reads one value and more() reports leftover text. "42" gives 42 and
                // "true" gives true, but "Connected to server" yields "Connected" with text
                // remaining, so the whole string is kept.
                val tokener = JSONTokener(data)
                // Plain text such as a log line only starts with a value: it stays whole.
                parsedValue = tokener.nextValue().takeIf { !tokener.more() } ?: data
            } catch (e: Exception) {
            }
            
            // whoami_ip puts the value under "ip" and log puts it under "message"; every other
            // event uses "value", so event "x" with data "42" gives {value: 42}.
            when (event) {
                "whoami_ip" -> ret.putAny("ip", parsedValue)
                "log" -> ret.putAny("message", parsedValue)
                else -> ret.putAny("value", parsedValue)
            }
        }
        
        // Translates core event names into the names JavaScript listens for; names not in the map,
        // such as "foo_bar", pass through unchanged.
        val eventMapping = mapOf(
            "gui_status" to "guiStatus",
            "server_ping_update" to "serverPingUpdate",
            "download_progress" to "downloadProgress",
            "download_exists" to "downloadExists",
            "log" to "log",
            "whoami_ip" to "whoamiIP",
            "i18n_error" to "i18nError"
        )
        
        val mappedEvent = eventMapping[event] ?: event
        // notifyListeners hands ret to every JavaScript listener registered for the mapped name.
        notifyListeners(mappedEvent, ret)
    }
}
