/*
 * Runs as a foreground service while TrackRecorder records, which starts and stops it. Each start
 * command creates the low-importance channel, builds an ongoing notification and promotes the
 * service with id 1, declaring the location type on API 29 and above. It cannot be bound and is
 * not restarted once killed.
 */
package ru.melvelix.app.tracker

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

/** Служба переднего плана на время записи трека: уведомление держит процесс и GPS живыми. */
class TrackService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        nm.createNotificationChannel(NotificationChannel(CHANNEL, "GPS Трекер", NotificationManager.IMPORTANCE_LOW))
        val n = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle("GPS Трекер")
            .setContentText("Идёт запись трека")
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= 29) startForeground(1, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION)
        else startForeground(1, n)
        return START_NOT_STICKY
    }

    private companion object { const val CHANNEL = "tracker" }
}
