/*
 * Runs as a foreground service with a low-importance ongoing notification, driven through the
 * companion helpers. Both helpers deliver an intent to onStartCommand. A plain intent promotes the
 * service to the foreground, while one carrying the stop action removes the notification and ends
 * the service. The notification channel is created lazily the first time the notification is
 * built.
 */
package com.welrimex.app.nearby

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat

/**
 * Foreground service that keeps Nearby discoverable while the app is in the
 * background. It shows an ongoing notification while running and stops on
 * [ACTION_STOP].
 */
class NearbyService : Service() {

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop path returns START_NOT_STICKY so the system does not recreate a service that
        // stopped itself. A null intent, as on a sticky restart, falls through to the foreground
        // path.
        if (intent?.action == ACTION_STOP) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        val notification = buildNotification()
        // The connected-device foreground type exists only from API 29, so older releases pass 0.
        val fgsType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE else 0
        ServiceCompat.startForeground(this, NOTIF_ID, notification, fgsType)
        return START_STICKY
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(NotificationManager::class.java)!!
        // The channel is created once, and later builds reuse it.
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(
                NotificationChannel(
                    CHANNEL,
                    "Nearby",
                    NotificationManager.IMPORTANCE_LOW,
                ).apply { description = "Active while you're discoverable to nearby devices over Bluetooth." },
            )
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle("Nearby is on")
            .setContentText("Discoverable over Bluetooth · no internet, no data used")
            .setSmallIcon(android.R.drawable.stat_sys_data_bluetooth)
            .setOngoing(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
    }

    /**
     * Binding is not supported, so callers interact only through start intents.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "nearby"
        private const val NOTIF_ID = 4201
        private const val ACTION_STOP = "com.welrimex.app.nearby.STOP"

        /** Starts the service in the foreground. */
        fun start(context: Context) {
            ContextCompat.startForegroundService(
                context,
                Intent(context, NearbyService::class.java),
            )
        }

        /** Asks the service to leave the foreground and stop. */
        fun stop(context: Context) {
            // The stop intent is sent with startService rather than startForegroundService because
            // its path never calls startForeground.
            context.startService(
                Intent(context, NearbyService::class.java).setAction(ACTION_STOP),
            )
        }
    }
}
