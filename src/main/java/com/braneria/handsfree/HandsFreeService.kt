package com.braneria.handsfree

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

/**
 * Foreground service that keeps the always-on [Ear] listener running on its
 * own thread and forwards its events through [events]. The ongoing
 * notification shows that the microphone is in use.
 */
class HandsFreeService : Service() {
    override fun onStartCommand(
        intent: Intent?,
        flags: Int,
        startId: Int,
    ): Int {
        // A restarted service gets no intent; fall back to the default text.
        val title = intent?.getStringExtra(EXTRA_TITLE) ?: "Hey TT is on"
        val text = intent?.getStringExtra(EXTRA_BODY) ?: ""
        channel()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // startForeground runs on every start, including a sticky restart, as
            // startForegroundService requires.
            startForeground(NOTIFICATION_ID, notification(title, text), ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE)
        } else {
            startForeground(NOTIFICATION_ID, notification(title, text))
        }

        // One listener per process; a further start request leaves the
        // running one alone.
        if (ear == null) {
            // The callback reads events each time an event fires, on the listener thread, so a
            // handler set later still receives them.
            val created =
                Ear(applicationContext) { event, value ->
                    events?.invoke(event, value)
                }
            ear = created
            Thread(created::run, "hands-free").apply {
                priority = Thread.NORM_PRIORITY - 1
                start()
            }
        }
        // After the process is killed, the system may restart the service with a null intent,
        // which is why the title and body have defaults.
        return START_STICKY
    }

    override fun onDestroy() {
        // stop() only sets a flag; the listener thread releases the microphone in its own finally
        // block after its current pass.
        ear?.stop()
        ear = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun channel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NotificationManager::class.java)
            // An existing channel is left alone; Android keeps a channel's importance once it is
            // created.
            if (manager.getNotificationChannel(CHANNEL_ID) == null) {
                val channel =
                    NotificationChannel(
                        CHANNEL_ID,
                        "Hey TT",
                        NotificationManager.IMPORTANCE_MIN,
                    )
                // Quiet and unbadged.
                channel.setShowBadge(false)
                manager.createNotificationChannel(channel)
            }
        }
    }

    private fun notification(
        title: String,
        text: String,
    ): Notification {
        val open =
            packageManager
                .getLaunchIntentForPackage(packageName)
                ?.let {
                    // FLAG_IMMUTABLE is required for PendingIntents from Android 12. Without a
                    // launcher activity the launch intent is null, and the notification then opens
                    // nothing.
                    PendingIntent.getActivity(
                        this,
                        0,
                        it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                }

        return Notification.Builder(this, CHANNEL_ID)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(applicationInfo.icon)
            .setOngoing(true)
            .setContentIntent(open)
            .build()
    }

    companion object {
        const val EXTRA_TITLE = "title"
        const val EXTRA_BODY = "body"
        const val CHANNEL_ID = "hands-free"
        /**
         * startForeground rejects an id of zero.
         */
        const val NOTIFICATION_ID = 4712

        fun start(
            context: Context,
            title: String,
            body: String,
        ) {
            val intent =
                Intent(context, HandsFreeService::class.java)
                    .putExtra(EXTRA_TITLE, title)
                    .putExtra(EXTRA_BODY, body)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, HandsFreeService::class.java))
        }

        /** Receives the listener's events as (type, value). */
        @Volatile
        var events: ((event: String, value: String?) -> Unit)? = null

        /**
         * Wake phrases for the keyword stream in wake mode. Read each time a
         * new stream opens, so a change takes effect without restarting the
         * listener.
         */
        @Volatile
        var wakeWords: String = ""

        @Volatile
        var ear: Ear? = null
    }
}
