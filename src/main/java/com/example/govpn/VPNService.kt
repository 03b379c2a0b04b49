/*
 * Runs the device VPN as a foreground service driven by CONNECT and DISCONNECT intents. An atomic
 * running flag admits one start. startVPN then posts a notification, builds a tunnel for all IPv4
 * traffic, hands its raw descriptor to GoVPNPlugin.vpnCore, and calls connect on a background
 * thread. A null tunnel, a failed setTUNFD or connect, a DISCONNECT intent, or onDestroy while
 * running leads to stopVPN. stopVPN clears the flag first so teardown runs once, asks the core to
 * disconnect on another thread, and stops the service.
 */
package com.example.govpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log

import androidx.core.app.NotificationCompat

import java.util.concurrent.atomic.AtomicBoolean

class VPNService : VpnService() {

    /**
     * The two actions are the only intents onStartCommand acts on. NOTIFICATION_ID names the
     * single foreground notification, and CHANNEL_ID ties it to the channel created in onCreate.
     */
    companion object {
        const val ACTION_CONNECT = "com.example.govpn.CONNECT"
        const val ACTION_DISCONNECT = "com.example.govpn.DISCONNECT"
        const val NOTIFICATION_ID = 1
        const val CHANNEL_ID = "govpn_vpn_channel"
    }

    private var vpnInterface: ParcelFileDescriptor? = null
    /**
     * True from an accepted CONNECT until stopVPN. It is read and written from both the main
     * thread and the connect thread.
     */
    private val isRunning = AtomicBoolean(false)

    override fun onCreate() {
        super.onCreate()
        Log.d("VPNService", "onCreate called")
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d("VPNService", "onStartCommand called, action=${intent?.action}, extras=${intent?.extras}")
        when (intent?.action) {
            ACTION_CONNECT -> {
                // A missing server becomes an empty string and a missing marker becomes "TEST".
                // Both go unchanged to vpnCore.connect.
                val server = intent.getStringExtra("server") ?: ""
                val marker = intent.getStringExtra("marker") ?: "TEST"
                Log.d("VPNService", "ACTION_CONNECT: server=$server, marker=$marker")
                // Only the call that flips false to true starts the tunnel, so a second CONNECT
                // while running is dropped.
                if (isRunning.compareAndSet(false, true)) {
                    startVPN(server, marker)
                } else {
                    Log.w("VPNService", "Already running, ignoring CONNECT")
                }
            }
            ACTION_DISCONNECT -> {
                Log.d("VPNService", "ACTION_DISCONNECT received")
                stopVPN()
            }
            else -> Log.w("VPNService", "Unknown action: ${intent?.action}")
        }
        // After a kill, the system does not recreate the service with a null intent, so a fresh
        // CONNECT is needed.
        return START_NOT_STICKY
    }

    private fun startVPN(server: String, marker: String) {
        Log.d("VPNService", "startVPN: BEGIN")

        // На Android 14+ для startForeground нужно указать тип foreground-сервиса
        Log.d("VPNService", "startVPN: calling startForeground")
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            startForeground(NOTIFICATION_ID, buildNotification("Connecting...", "VPN is starting"), ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
        } else {
            startForeground(NOTIFICATION_ID, buildNotification("Connecting...", "VPN is starting"))
        }
        Log.d("VPNService", "startVPN: startForeground done")

        val builder = Builder()
            .addAddress("10.0.0.2", 24)
            .addRoute("0.0.0.0", 0)
            .addDnsServer("8.8.8.8")
            .addDnsServer("1.1.1.1")
            .setSession("Quick Ping Tunnel")
            .setMtu(1500)
            .addDisallowedApplication(packageName)

        Log.d("VPNService", "startVPN: calling builder.establish()")
        // establish returns null when the app is not prepared, meaning VPN consent has not been
        // granted.
        vpnInterface = builder.establish()
        if (vpnInterface != null) {
            // detachFd ends the ParcelFileDescriptor's ownership of the raw descriptor, which is
            // then given to the core as a Long.
            val fd = vpnInterface!!.detachFd()
            Log.d("VPNService", "startVPN: builder.establish() OK, fd=$fd")
            try {
                Log.d("VPNService", "startVPN: calling setTUNFD($fd)")
                GoVPNPlugin.vpnCore.setTUNFD(fd.toLong())
                Log.d("VPNService", "startVPN: setTUNFD OK")
            } catch (e: Exception) {
                Log.e("VPNService", "setTUNFD failed", e)
                // The core did not take the descriptor, so it is closed here.
                ParcelFileDescriptor.adoptFd(fd).close()
                stopVPN()
                return
            }

            Log.d("VPNService", "startVPN: starting Go connect thread")
            // connect runs off the main thread, so onStartCommand returns while the core connects.
            // An exception here tears down through stopVPN.
            Thread {
                try {
                    Log.d("VPNService", "Go connect thread: calling vpnCore.connect()")
                    GoVPNPlugin.vpnCore.connect(server, marker)
                    Log.d("VPNService", "Go connect thread: vpnCore.connect() returned OK")
                } catch (e: Exception) {
                    Log.e("VPNService", "connect() failed", e)
                    stopVPN()
                }
            }.start()

            Log.d("VPNService", "startVPN: END")
        } else {
            Log.e("VPNService", "builder.establish() returned null, stopping")
            stopVPN()
        }
    }

    private fun stopVPN() {
        // Clearing the flag first makes repeated or concurrent calls return here, so teardown
        // happens at most once per start.
        if (!isRunning.compareAndSet(true, false)) {
            Log.d("VPNService", "stopVPN: not running, skipping")
            return
        }
        Log.d("VPNService", "stopVPN called")
        // The service stops without waiting for the core's disconnect to finish.
        Thread {
            try {
                Log.d("VPNService", "Calling vpnCore.disconnect()...")
                GoVPNPlugin.vpnCore.disconnect()
                Log.d("VPNService", "vpnCore.disconnect() returned")
            } catch (e: Exception) {
                Log.e("VPNService", "vpnCore.disconnect() failed", e)
                e.printStackTrace()
            }
        }.start()

        vpnInterface?.close()
        vpnInterface = null
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
        Log.d("VPNService", "stopVPN finished")
    }

    override fun onDestroy() {
        Log.d("VPNService", "onDestroy called")
        if (isRunning.get()) {
            stopVPN()
        }
        super.onDestroy()
    }

    private fun createNotificationChannel() {
        // Channels exist only from Android O. On older versions, NotificationCompat ignores the
        // channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                CHANNEL_ID,
                "VPN Service",
                NotificationManager.IMPORTANCE_LOW
            )
            val manager = getSystemService(NotificationManager::class.java)
            manager.createNotificationChannel(channel)
            Log.d("VPNService", "Notification channel created")
        }
    }

    private fun buildNotification(title: String, content: String): Notification {
        // Tapping the notification brings forward an existing MainActivity rather than stacking a
        // new one.
        val intent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        val pending = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_IMMUTABLE
        )
        // Ongoing, so the user cannot swipe it away while the service is in the foreground.
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(content)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentIntent(pending)
            .setOngoing(true)
            .build()
    }
}
