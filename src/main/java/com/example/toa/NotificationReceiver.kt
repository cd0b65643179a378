/*
 * Turns a broadcast carrying title, body and request-id extras into a high-priority notification
 * that opens MainTabActivity when tapped. It first ensures the channels exist. It then chooses the
 * Iqomah or prayer channel family by title, and NotificationHelper picks the normal, vibrate or
 * silent variant. The request id serves as both the PendingIntent request code and the
 * notification id, so a repeat with the same id replaces the earlier notification.
 */
package com.example.toa

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) {
        // A broadcast without a title is dropped and shows nothing. A missing body becomes empty
        // text.
        val title = intent.getStringExtra("notif_title") ?: return
        val body = intent.getStringExtra("notif_body") ?: ""
        // Broadcasts lacking this extra all share id 0 and replace one another.
        val requestId = intent.getIntExtra("notif_request_id", 0)

        // The current channels, made if missing; deleting them would cancel the reminders showing
        NotificationHelper.createChannels(ctx)

        // Pick channel matching the current sound mode
        val channelId = when {
            // This is a case-insensitive substring test, so "Iqomah Subuh" uses the Iqomah
            // channels and every other title uses the prayer ones.
            title.contains("Iqomah", ignoreCase = true) -> {
                NotificationHelper.pickChannel(
                    ctx,
                    "toa_iqomah",
                    "toa_iqomah_vibrate",
                    "toa_iqomah_silent"
                )
            }
            else -> {
                NotificationHelper.pickChannel(
                    ctx,
                    "toa_prayer",
                    "toa_prayer_vibrate",
                    "toa_prayer_silent"
                )
            }
        }

        // Build tap intent to open MainTabActivity
        val tapIntent = Intent(ctx, MainTabActivity::class.java).apply {
            // NEW_TASK is needed to start an activity from a receiver context. CLEAR_TOP reuses an
            // existing MainTabActivity instead of stacking a new one.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
        val pendingIntent = PendingIntent.getActivity(
            ctx,
            requestId,
            tapIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        // Build notification
        val notification = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pendingIntent)
            .build()

        // Show notification
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        nm.notify(requestId, notification)
    }
}
