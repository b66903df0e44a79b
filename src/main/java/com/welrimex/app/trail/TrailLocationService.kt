package com.welrimex.app.trail

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import java.util.concurrent.Executors

/**
 * Foreground location service behind recording and live sharing: every fix goes into
 * TrailStore.addPoint and, while a share is active, is posted with TrailApi.postPoints.
 */
class TrailLocationService : Service(), LocationListener {

    private val uploader = Executors.newSingleThreadExecutor()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        TrailStore.init(this)
        val fgsType =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION else 0
        ServiceCompat.startForeground(this, NOTIF_ID, buildNotification(), fgsType)
        requestUpdates()
        return START_STICKY
    }

    @SuppressLint("MissingPermission")
    private fun requestUpdates() {
        val lm = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Without the permission there is nothing to record; the service stays until stopped.
        runCatching {
            lm.removeUpdates(this)
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5_000L, 5f, this, Looper.getMainLooper())
        }
    }

    override fun onLocationChanged(location: Location) {
        val p = TrailApi.Point(location.time, location.latitude, location.longitude, location.accuracy.toInt())
        TrailStore.addPoint(p)
        val share = TrailStore.share.value ?: return
        uploader.execute { TrailApi.postPoints(share.ownerToken, listOf(p)) }
    }

    private fun buildNotification(): Notification {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, "Trail Saver", NotificationManager.IMPORTANCE_LOW))
        }
        return NotificationCompat.Builder(this, CHANNEL)
            .setContentTitle(if (TrailStore.isSharing()) "Sharing your live location" else "Recording your trail")
            .setContentText("Trail Saver is using your location")
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setOngoing(true)
            .build()
    }

    override fun onDestroy() {
        runCatching { (getSystemService(Context.LOCATION_SERVICE) as LocationManager).removeUpdates(this) }
        uploader.shutdown()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "trail"
        private const val NOTIF_ID = 4301

        /** Starts the service in the foreground (again, if it is already running). */
        fun ensureRunning(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, TrailLocationService::class.java))
        }

        /** Saves the current recording, ends an active share and stops the service. */
        fun stop(context: Context) {
            TrailStore.stopRecording()
            TrailStore.share.value?.let { sh ->
                TrailStore.clearShare()
                Thread { runCatching { TrailApi.revoke(sh.ownerToken) } }.start()
            }
            context.stopService(Intent(context, TrailLocationService::class.java))
        }
    }
}
