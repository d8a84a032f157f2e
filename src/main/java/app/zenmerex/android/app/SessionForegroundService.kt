/*
 * Keeps a running session alive in the background by running a foreground service with a silent,
 * low-importance, ongoing notification. Callers use the companion's start and stop, and start
 * passes the optional workout title as an intent extra. Each start command makes sure the
 * notification channel exists, builds the notification from that title and promotes the service to
 * the foreground. If the system refuses the promotion, the refusal is logged and the service stops
 * itself. Tapping the notification reopens MainActivity with an extra that asks it to raise the
 * running session.
 */
package app.zenmerex.android.app

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat

import app.zenmerex.android.R
import app.zenmerex.android.ble.PM5Log

/**
 * Foreground service that keeps a running session's device connection alive
 * while the app is in the background.
 */
class SessionForegroundService : Service() {

    /**
     * A restart with a new title runs this again, and reusing NOTIFICATION_ID replaces the shown
     * notification instead of adding a second one.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val title = intent?.getStringExtra(EXTRA_TITLE)
        ensureChannel(this)
        try {
            ServiceCompat.startForeground(
                this,
                NOTIFICATION_ID,
                notification(this, title),
                // Foreground service types exist from Android 10; before that, pass none.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
                } else {
                    0
                },
            )
        } catch (e: Exception) {
            // Refused: log it and stop the service.
            PM5Log.add("[Session] foreground service refused: ${e.javaClass.simpleName}")
            stopSelf()
        }
        // If the process is killed, the system does not recreate the service, so the notification
        // never comes back without a live session.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val NOTIFICATION_ID = 1
        const val EXTRA_TITLE = "title"
        const val EXTRA_RAISE_SESSION = "app.zenmerex.android.RAISE_SESSION"
        const val CHANNEL_ID = "session"

        fun start(context: Context, title: String?) {
            val intent = Intent(context, SessionForegroundService::class.java)
                .putExtra(EXTRA_TITLE, title)
            try {
                // Platform refusals, such as a start from the background that is not allowed, are
                // logged and swallowed, so the caller carries on without the service.
                context.startForegroundService(intent)
            } catch (e: Exception) {
                PM5Log.add("[Session] foreground service not started: ${e.javaClass.simpleName}")
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, SessionForegroundService::class.java))
        }

        private fun ensureChannel(context: Context) {
            val manager = context.getSystemService(NotificationManager::class.java) ?: return
            // The channel is built only once, on the first start after it is missing.
            if (manager.getNotificationChannel(CHANNEL_ID) != null) return
            NotificationChannel(CHANNEL_ID, "Session", NotificationManager.IMPORTANCE_LOW)
                .apply {
                    description = "Shown while a session is running."
                    setSound(null, null)
                    enableVibration(false)
                    setShowBadge(false)
                }
                .also { manager.createNotificationChannel(it) }
        }

        private fun notification(context: Context, title: String?): Notification {
            // Tapping the notification opens MainActivity, flagged to raise the
            // running session.
            val open = Intent(context, MainActivity::class.java)
                .setAction(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .putExtra(EXTRA_RAISE_SESSION, true)
            // FLAG_UPDATE_CURRENT refreshes the extras on an existing matching intent with request
            // code 0, and FLAG_IMMUTABLE stops receivers from changing it.
            val tap = PendingIntent.getActivity(
                context,
                0,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
            )
            // A null or blank title gives no content text, so only the fixed TITLE line shows.
            val text = SessionForeground.text(title)
            val builder = NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_session)
                .setContentTitle(SessionForeground.TITLE)
                .apply { if (text != null) setContentText(text) }
                .setContentIntent(tap)
                .setOngoing(true)
                .setSilent(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .setCategory(NotificationCompat.CATEGORY_WORKOUT)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            return builder.build()
        }
    }
}
