/*
 * Runs an ongoing-call notification as a foreground service, driven by the action of each start
 * intent. A START action promotes the service to the foreground with a notification built from the
 * intent's peer, status, video and chrono extras, and sets the shared isForeground flag. An UPDATE
 * action replaces that notification under the same id and leaves foreground state alone, and any
 * other action is ignored. chronoSince carries the chronometer base across intents, and onDestroy
 * removes the notification and clears the flag.
 */
package com.morna.hubmy

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/** Keeps a call alive in the foreground with an ongoing-call notification. */
class CallForegroundService : Service() {
    /** When the chronometer started, so that updates keep counting from there. */
    private var chronoSince = 0L

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.morna.hubmy.CALL_FGS_START" -> {
                startForeground(NOTIFICATION_ID, notification(intent))
                isForeground = true
            }
            "com.morna.hubmy.CALL_FGS_UPDATE" ->
                getSystemService(NotificationManager::class.java)!!.notify(NOTIFICATION_ID, notification(intent))
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        isForeground = false
        super.onDestroy()
    }

    private fun notification(intent: Intent): Notification {
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)!!.createNotificationChannel(
                NotificationChannel(CHANNEL_ID, getString(R.string.call_channel_name), NotificationManager.IMPORTANCE_LOW))
            Notification.Builder(this, CHANNEL_ID)
        } else Notification.Builder(this)
        val chrono = intent.getBooleanExtra("chrono", false)
        // Example: the first chrono intent at time T sets chronoSince to T, and later chrono
        // updates keep T, so the shown duration keeps counting. A non-chrono intent resets it to
        // 0, so the next chrono intent starts from zero again.
        chronoSince = if (!chrono) 0L else if (chronoSince == 0L) System.currentTimeMillis() else chronoSince
        return builder.setSmallIcon(R.drawable.ic_call_notification)
            .setContentTitle(intent.getStringExtra("peer"))
            .setContentText(intent.getStringExtra("status"))
            .setSubText(getString(if (intent.getBooleanExtra("video", false)) R.string.call_video else R.string.call_voice))
            .setUsesChronometer(chrono)
            .setWhen(chronoSince)
            .setShowWhen(chrono)
            .setOngoing(true)
            .setCategory(Notification.CATEGORY_CALL)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "call"
        private const val NOTIFICATION_ID = 1

        /** Whether the service is in the foreground (a start then sends updates). */
        var isForeground = false
    }
}
