/*
 * Builds and posts the app's notifications: Android notification channels, broadcast-start notices
 * for rooms, and alarm-driven prayer reminders. Each channel ID carries a generation suffix stored
 * in its own preferences file. updateChannelSounds deletes the current and previous generations,
 * bumps the counter, then calls createChannels. Each notice posted here resolves its channel
 * through activeId or pickChannel, so it targets the same generation that was created. Broadcast
 * notices for a room share one ID, the room ID's hash masked to 20 bits, so a later notice
 * replaces an earlier one. Prayer reminders are AlarmManager broadcasts to NotificationReceiver,
 * using three consecutive request IDs per queue entry.
 */
package com.example.toa

import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.util.Log
import androidx.core.app.NotificationCompat

object NotificationHelper {

    // ── Base channel names ────────────────────────────────────────────────────
    // Actual Android channel IDs have "_g<N>" appended so that the channels can be
    // deleted and re-created under fresh IDs with the updated sound — Android 8+
    // ignores setSound() on existing channels.

    const val CHANNEL_PRAYER            = "toa_prayer"
    const val CHANNEL_IQOMAH            = "toa_iqomah"
    const val CHANNEL_GENERAL           = "toa_general"
    const val CHANNEL_BROADCAST_SOUND   = "toa_broadcast_sound"
    const val CHANNEL_BROADCAST_VIBRATE = "toa_broadcast_vibrate"
    const val CHANNEL_BROADCAST_SILENT  = "toa_broadcast_silent"
    /**
     * The vibrate and silent variants are the alternatives pickChannel falls back to when the
     * sound or vibration preference is off.
     */
    const val CHANNEL_PRAYER_VIBRATE    = "toa_prayer_vibrate"
    const val CHANNEL_PRAYER_SILENT     = "toa_prayer_silent"
    const val CHANNEL_IQOMAH_VIBRATE    = "toa_iqomah_vibrate"
    const val CHANNEL_IQOMAH_SILENT     = "toa_iqomah_silent"

    private const val TAG        = "NotificationHelper"
    /**
     * The generation counter lives in its own preferences file, apart from "toa_settings", which
     * holds the user's choices.
     */
    private const val NOTIF_PREFS = "toa_channel_prefs"
    /**
     * An absent key reads as 0, so before any sound update the IDs end in "_g0".
     */
    private const val KEY_CHAN_GEN = "channel_gen"

    /**
     * Every base that createChannels builds must be listed here; a base missing from this list
     * would never be deleted by updateChannelSounds, and its older generations would remain in
     * system settings.
     */
    private val ALL_BASES = listOf(
        CHANNEL_PRAYER, CHANNEL_IQOMAH, CHANNEL_GENERAL,
        CHANNEL_BROADCAST_SOUND, CHANNEL_BROADCAST_VIBRATE, CHANNEL_BROADCAST_SILENT,
        CHANNEL_PRAYER_VIBRATE, CHANNEL_PRAYER_SILENT,
        CHANNEL_IQOMAH_VIBRATE, CHANNEL_IQOMAH_SILENT
    )

    /**
     * Example: chanId("toa_prayer", 3) gives "toa_prayer_g3".
     */
    private fun chanId(base: String, gen: Int) = "${base}_g$gen"

    private fun chanPrefs(ctx: Context) =
        ctx.getSharedPreferences(NOTIF_PREFS, Context.MODE_PRIVATE)

    /**
     * The generation is read fresh on each call, so callers see a bump as soon as apply() has
     * updated the in-memory preferences.
     */
    private fun currentGen(ctx: Context) = chanPrefs(ctx).getInt(KEY_CHAN_GEN, 0)

    /** Returns the active channel ID for the given base name (includes gen suffix). */
    private fun activeId(ctx: Context, base: String) = chanId(base, currentGen(ctx))

    /**
     * Reads the user's custom sound URI from "toa_settings". When none is stored, or parsing
     * throws, it falls back to the system default notification sound.
     */
    private fun getNotificationSoundUri(ctx: Context): Uri {
        val prefs = ctx.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
        val customUriString = prefs.getString("pref_custom_sound_uri", null)
        return if (customUriString != null) {
            try { Uri.parse(customUriString) }
            catch (e: Exception) {
                Log.w(TAG, "Failed to parse custom sound URI: ${e.message}")
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            }
        } else {
            RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        }
    }

    // ── CHANNEL MANAGEMENT ───────────────────────────────────────────────────

    /**
     * Deletes and re-creates all notification channels with the current sound URI.
     * Increments the channel generation so the new channels get unique IDs that
     * Android treats as fresh channels, bypassing its immutability restriction.
     */
    fun updateChannelSounds(ctx: Context) {
        // Channels exist only on API 26 and up; below that the method does nothing and the
        // generation is not bumped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        val prefs = chanPrefs(ctx)
        val oldGen = prefs.getInt(KEY_CHAN_GEN, 0)

        // Delete the current and the previous generation of channels
        val deleteFrom = maxOf(0, oldGen - 1)
        // Example: with oldGen 3 this deletes generations 2 and 3; with oldGen 0 only generation
        // 0. Lower generations were covered by earlier calls of this method.
        for (g in deleteFrom..oldGen) {
            for (base in ALL_BASES) {
                nm.deleteNotificationChannel(chanId(base, g))
            }
        }
        // Delete unsuffixed legacy channel IDs in case they exist
        for (base in ALL_BASES) {
            // Bare base names are removed too, so no channel with a base name survives outside the
            // generation scheme.
            nm.deleteNotificationChannel(base)
        }

        // Bump generation and persist so new IDs are used from here on
        val newGen = oldGen + 1
        // The bump must be stored before createChannels runs, because that method reads the
        // generation back through currentGen. apply() updates the in-memory value at once, so the
        // new number is seen there.
        prefs.edit().putInt(KEY_CHAN_GEN, newGen).apply()

        createChannels(ctx)
    }

    /**
     * Registers all ten channels under the current generation's IDs. Creating an ID that already
     * exists does not change its sound, which is why a sound change goes through
     * updateChannelSounds. This also lets the method run before each broadcast notice without
     * touching notices already shown.
     */
    fun createChannels(ctx: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The sound URI is read once and applied only to the four channels that play sound:
        // prayer, iqomah, general and broadcast sound.
        val notifSound = getNotificationSoundUri(ctx)
        val audioAttrs = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()

        // This must be the same generation that activeId uses. Otherwise notices would target a
        // channel that was never created.
        val gen = currentGen(ctx)
        Log.d(TAG, "Creating channels gen=$gen sound=$notifSound")

        val channels = listOf(
            NotificationChannel(chanId(CHANNEL_PRAYER, gen), "Prayer Reminders", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Reminder before scheduled prayer time"
                setSound(notifSound, audioAttrs)
                enableVibration(true)
                // The pattern alternates wait and buzz in milliseconds: 0 ms wait, 200 ms buzz,
                // 100 ms pause, 200 ms buzz.
                vibrationPattern = longArrayOf(0, 200, 100, 200)
            },
            NotificationChannel(chanId(CHANNEL_IQOMAH, gen), "Iqomah Alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Alert when iqomah is about to start"
                setSound(notifSound, audioAttrs)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 200, 100, 200)
            },
            NotificationChannel(chanId(CHANNEL_GENERAL, gen), "General", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "General notifications"
                setSound(notifSound, audioAttrs)
            },
            NotificationChannel(chanId(CHANNEL_BROADCAST_SOUND, gen), "Broadcast Alerts", NotificationManager.IMPORTANCE_HIGH).apply {
                description = "Alert when a nearby broadcast starts"
                setSound(notifSound, audioAttrs)
                enableVibration(true)
                // Broadcast alerts use longer pulses, 300 ms buzz, 150 ms pause, 300 ms buzz, than
                // the prayer and iqomah channels.
                vibrationPattern = longArrayOf(0, 300, 150, 300)
            },
            NotificationChannel(chanId(CHANNEL_BROADCAST_VIBRATE, gen), "Broadcast Alerts (Vibrate)", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Silent vibration when a nearby broadcast starts"
                // A null sound makes the vibrate-only channels quiet. DEFAULT importance, rather
                // than HIGH, keeps them from popping up as heads-up notices.
                setSound(null, null)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 300, 150, 300)
            },
            NotificationChannel(chanId(CHANNEL_BROADCAST_SILENT, gen), "Broadcast Alerts (Silent)", NotificationManager.IMPORTANCE_LOW).apply {
                // LOW importance with vibration off, so the notice appears with neither sound nor
                // buzz.
                description = "No sound or vibration for broadcasts"
                setSound(null, null)
                enableVibration(false)
            },
            NotificationChannel(chanId(CHANNEL_PRAYER_VIBRATE, gen), "Prayer Reminders (Vibrate)", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Silent vibration for prayer reminders"
                setSound(null, null)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 200, 100, 200)
            },
            NotificationChannel(chanId(CHANNEL_PRAYER_SILENT, gen), "Prayer Reminders (Silent)", NotificationManager.IMPORTANCE_LOW).apply {
                description = "No sound or vibration for prayer reminders"
                setSound(null, null)
                enableVibration(false)
            },
            NotificationChannel(chanId(CHANNEL_IQOMAH_VIBRATE, gen), "Iqomah Alerts (Vibrate)", NotificationManager.IMPORTANCE_DEFAULT).apply {
                description = "Silent vibration for iqomah"
                setSound(null, null)
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 200, 100, 200)
            },
            NotificationChannel(chanId(CHANNEL_IQOMAH_SILENT, gen), "Iqomah Alerts (Silent)", NotificationManager.IMPORTANCE_LOW).apply {
                description = "No sound or vibration for iqomah"
                setSound(null, null)
                enableVibration(false)
            }
        )
        channels.forEach { nm.createNotificationChannel(it) }
    }

    /** Returns the appropriate active channel ID for sound → vibrate-only → silent. */
    fun pickChannel(ctx: Context, soundCh: String, vibrateCh: String, silentCh: String): String {
        val prefs    = ctx.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
        val hasSound = prefs.getBoolean("pref_sound", true)
        val hasVib   = prefs.getBoolean("pref_vibration", true)
        // Sound wins over vibration. With pref_sound true, the sound channel is chosen even if
        // pref_vibration is false, and that channel still vibrates. Example: sound off and
        // vibration on gives the "_vibrate" base plus the current generation suffix. Both
        // preferences default to true when unset.
        return when {
            hasSound -> activeId(ctx, soundCh)
            hasVib   -> activeId(ctx, vibrateCh)
            else     -> activeId(ctx, silentCh)
        }
    }

    // ── BROADCAST NOTIFICATIONS ──────────────────────────────────────────────

    fun notifyBroadcastStart(ctx: Context, roomId: String, roomName: String, audioStartsAtMs: Long = 0L) {
        // During quiet hours nothing is created, posted or cancelled.
        if (SettingsFragment.isQuietHoursActive(ctx)) return
        // The channels of the current generation are made if missing; none is deleted, so the
        // notices already showing stay. A new sound rebuilds them from Settings.
        createChannels(ctx)
        val channelId = pickChannel(ctx, CHANNEL_BROADCAST_SOUND, CHANNEL_BROADCAST_VIBRATE, CHANNEL_BROADCAST_SILENT)
        // The builder's sound only takes effect below API 26; on newer versions the chosen
        // channel's sound applies.
        val notifSound = getNotificationSoundUri(ctx)
        Log.d(TAG, "Broadcast notification: channel=$channelId sound=$notifSound")

        // Tapping opens MainTabActivity with the room extras. CLEAR_TOP brings an existing
        // instance forward instead of stacking another one.
        val intent = Intent(ctx, MainTabActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("start_listening_room_id",   roomId)
            putExtra("start_listening_room_name", roomName)
        }
        // The request code is the same 20-bit room value used as the notice ID.
        // FLAG_UPDATE_CURRENT refreshes the extras when the room is notified again. Masking with
        // 0xFFFFF drops the sign bit, giving a code from 0 to 1048575.
        val pi = PendingIntent.getActivity(ctx, roomId.hashCode() and 0xFFFFF, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        // When the audio starts later, show a count-down to that moment.
        val audioPending = audioStartsAtMs > System.currentTimeMillis()
        val builder = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle("🔊 Broadcast started — $roomName")
            .setContentText(if (audioPending) "Audio starts when the countdown ends" else "Tap to listen")
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setContentIntent(pi)
            .setSound(notifSound)

        // Example: with audioStartsAtMs 30 s ahead, the notice shows a chronometer counting down
        // from 0:30, plus two action buttons. With the default 0, or any past time, it reads "Tap
        // to listen" and has no buttons.
        if (audioPending) {
            // Chronometer counts down (setChronometerCountDown) to audioStartsAtMs.
            builder.setWhen(audioStartsAtMs)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
                .addAction(0, "▶ Play now", playNowIntent(ctx, roomId, roomName))
                .addAction(0, "🔕 Notification only", notificationOnlyIntent(ctx, roomId, roomName))
        }
        val notif = builder.build()

        // showBroadcastNotificationOnly, cancelBroadcastNotification and
        // notifyBroadcastStartSilent derive the same value, so each room has a single notice slot.
        val notifId = roomId.hashCode() and 0xFFFFF
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // Notifying with an ID already in use replaces the earlier notice for that room.
        nm.notify(notifId, notif)
    }

    /** Shows (or replaces) the low-priority "broadcasting" notification on the silent channel. */
    fun showBroadcastNotificationOnly(
        ctx: Context,
        roomId: String,
        roomName: String,
        title: String = "🔕 $roomName is broadcasting",
        text: String  = "Notification only — tap to listen"
    ) {
        // Unlike notifyBroadcastStart, this path checks neither quiet hours nor the sound and
        // vibration preferences; it always posts to the silent channel.
        createChannels(ctx)

        val intent = Intent(ctx, MainTabActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("start_listening_room_id",   roomId)
            putExtra("start_listening_room_name", roomName)
        }
        val notifId = roomId.hashCode() and 0xFFFFF
        // notifId doubles as the request code, so the tap intent and the notice share one per-room
        // value.
        val pi = PendingIntent.getActivity(ctx, notifId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)

        val notif = NotificationCompat.Builder(ctx, activeId(ctx, CHANNEL_BROADCAST_SILENT))
            .setSmallIcon(R.drawable.notification_icon)
            .setContentTitle(title)
            .setContentText(text)
            .setAutoCancel(true)
            .setOnlyAlertOnce(true)   // replacing an existing notification doesn't alert again
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setContentIntent(pi)
            .build()

        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(notifId, notif)
    }

    /** Cancels the broadcasting notification for a room. */
    fun cancelBroadcastNotification(ctx: Context, roomId: String) {
        (ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .cancel(roomId.hashCode() and 0xFFFFF)
    }

    // ── BROADCAST ACTION INTENTS ─────────────────────────────────────────────
    // Action buttons on the broadcast notification are handled by AudioStreamService.

    fun playNowIntent(ctx: Context, roomId: String, roomName: String): PendingIntent =
        broadcastActionIntent(ctx, "com.example.toa.ACTION_PLAY_NOW", roomId, roomName, requestBase = 0x100000)

    fun notificationOnlyIntent(ctx: Context, roomId: String, roomName: String): PendingIntent =
        broadcastActionIntent(ctx, "com.example.toa.ACTION_NOTIFICATION_ONLY", roomId, roomName, requestBase = 0x200000)

    /**
     * Request codes are requestBase plus the hash masked to 16 bits. That puts play-now in
     * 0x100000..0x10FFFF and notification-only in 0x200000..0x20FFFF, above the 20-bit range of
     * the activity codes. Example: hash low bits 0x1234 give 0x101234 and 0x201234.
     */
    private fun broadcastActionIntent(
        ctx: Context, serviceAction: String, roomId: String, roomName: String, requestBase: Int
    ): PendingIntent = PendingIntent.getService(
        ctx,
        requestBase + (roomId.hashCode() and 0xFFFF),
        Intent(ctx, AudioStreamService::class.java).apply {
            // The action string is what tells AudioStreamService which button was pressed; the
            // room extras identify the room.
            action = serviceAction
            putExtra("room_id",   roomId)
            putExtra("room_name", roomName)
        },
        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
    )

    // ── PRAYER SCHEDULE NOTIFICATIONS ────────────────────────────────────────

    const val EXTRA_TITLE      = "notif_title"
    const val EXTRA_BODY       = "notif_body"
    /**
     * These are the keys of the extras put on each alarm intent for NotificationReceiver.
     */
    const val EXTRA_REQUEST_ID = "notif_request_id"

    /**
     * Schedule one alarm. [fireAtMs] is epoch millis; past times are skipped.
     */
    fun scheduleNotification(ctx: Context, requestId: Int, fireAtMs: Long,
                             title: String, body: String) {
        // A time equal to now also counts as past. Nothing is scheduled, and no existing alarm is
        // touched.
        if (fireAtMs <= System.currentTimeMillis()) {
            Log.d(TAG, "Skipping past notification: $title"); return
        }
        val intent = Intent(ctx, NotificationReceiver::class.java).apply {
            putExtra(EXTRA_TITLE,      title)
            putExtra(EXTRA_BODY,       body)
            putExtra(EXTRA_REQUEST_ID, requestId)
        }
        // requestId is the PendingIntent request code. Scheduling again with the same ID reuses
        // the PendingIntent with fresh extras, and AlarmManager replaces the earlier alarm set for
        // it.
        val pi = PendingIntent.getBroadcast(ctx, requestId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val am = ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Any exception from AlarmManager is only logged; the alarm is then not set and the caller
        // is not told.
        try {
            // Use an exact alarm when the OS permits it (always below API 31;
            // on 31+ only when exact alarms may be scheduled), otherwise fall
            // back to an inexact alarm.
            val canExact = Build.VERSION.SDK_INT < Build.VERSION_CODES.S || am.canScheduleExactAlarms()
            if (canExact) {
                // setExactAndAllowWhileIdle fires even in Doze mode
                am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, fireAtMs, pi)
            } else {
                // An inexact alarm may be delivered later than fireAtMs.
                am.set(AlarmManager.RTC_WAKEUP, fireAtMs, pi)
            }
            Log.d(TAG, "Scheduled [$requestId] \"$title\" at $fireAtMs")
        } catch (e: Exception) {
            Log.e(TAG, "Schedule failed: ${e.message}")
        }
    }

    /**
     * Extras are ignored when PendingIntents are matched, so a bare intent for the same receiver
     * and request code finds the scheduled one. FLAG_NO_CREATE yields null when none exists, and
     * the method then returns without doing anything.
     */
    fun cancelNotification(ctx: Context, requestId: Int) {
        val intent = Intent(ctx, NotificationReceiver::class.java)
        val pi = PendingIntent.getBroadcast(ctx, requestId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE) ?: return
        (ctx.getSystemService(Context.ALARM_SERVICE) as AlarmManager).cancel(pi)
        // Cancelling the PendingIntent as well means a later lookup with FLAG_NO_CREATE no longer
        // finds it.
        pi.cancel()
    }

    /**
     * Full set of prayer notifications for one queue entry.
     *
     * @param storedEntry the stored PrayerQueue; getEffectiveEntry() is applied to it here.
     */
    fun schedulePrayerNotifications(ctx: Context, storedEntry: PrayerQueue, roomName: String) {
        // All times, names and IDs below come from the effective entry, not the stored one.
        val entry  = storedEntry.getEffectiveEntry()
        val prefs  = ctx.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)

        // Category filter — if the user has selected specific categories and this
        // entry is none of them, skip scheduling entirely
        val enabledCategories = SettingsFragment.getPrayerFilter(ctx)
        // An empty filter allows every prayer. Returning here happens before the cancel calls
        // below, so alarms already set for this entry are left as they are.
        if (enabledCategories.isNotEmpty() && entry.prayerName !in enabledCategories) return

        // Defaults when unset: at-time and iqomah reminders on, the before reminder off at 15
        // minutes, walking time off at 10 minutes.
        val notifyAtTime      = prefs.getBoolean("pref_notify_at_time", true)
        val notifyBefore      = prefs.getBoolean("pref_notify_before", false)
        val notifyBeforeMin   = prefs.getInt("pref_notify_before_min", 15)
        val notifyIqomah      = prefs.getBoolean("pref_notify_iqomah", true)
        val useWalkingTime    = prefs.getBoolean("pref_notify_walking", false)
        val walkingMin        = prefs.getInt("pref_notify_walking_min", 10)

        val prayerMs  = entry.scheduledTime
        // Example: a 12:00 prayer with iqomahDelayMinutes 10 gives an iqomah alarm at 12:10. The
        // 60_000L literal keeps the multiplication in Long.
        val iqomahMs  = prayerMs + entry.iqomahDelayMinutes * 60_000L
        // The entry uses three slots: baseId for at-time, baseId + 1 for before, baseId + 2 for
        // iqomah. The largest is 0xFFFFF + 2, well inside Int.
        val baseId    = entry.id.hashCode() and 0xFFFFF

        // All three slots are cleared first, so a reminder type turned off since the last run no
        // longer fires.
        cancelNotification(ctx, baseId)
        cancelNotification(ctx, baseId + 1)
        cancelNotification(ctx, baseId + 2)

        // "At prayer time"
        if (notifyAtTime) {
            scheduleNotification(ctx, baseId,
                prayerMs,
                title = "🕌 ${entry.prayerName} — $roomName",
                body  = buildBody(entry, "Time for ${entry.prayerName}. Iqomah in ${entry.iqomahDelayMinutes} min.")
            )
        }

        // "Before prayer" — use walking time if set, otherwise use flat minutes
        val beforeMs = if (useWalkingTime) prayerMs - walkingMin * 60_000L
                       else prayerMs - notifyBeforeMin * 60_000L
        val beforeMsg = if (useWalkingTime) "Leave now to arrive on time"
                        else "$notifyBeforeMin min until ${entry.prayerName}"
        // Walking time replaces the flat minutes. For a 12:00 prayer, walking on with 10 min gives
        // 11:50 and "Leave now to arrive on time"; otherwise the 15 min default gives 11:45. A
        // time already past is skipped inside scheduleNotification.
        if (notifyBefore) {
            scheduleNotification(ctx, baseId + 1,
                beforeMs,
                title = "⏰ ${entry.prayerName} reminder — $roomName",
                body  = buildBody(entry, beforeMsg)
            )
        }

        // "At iqomah"
        if (notifyIqomah) {
            scheduleNotification(ctx, baseId + 2,
                iqomahMs,
                title = "🔔 Iqomah! ${entry.prayerName} — $roomName",
                body  = buildBody(entry, "Prayer is starting now. Straighten your rows!")
            )
        }
    }

    /**
     * Example: main "Time for X" with imam "A" gives "Time for X · Imam: A". An empty imam name
     * leaves the main text alone.
     */
    private fun buildBody(entry: PrayerQueue, main: String): String {
        val parts = mutableListOf(main)
        if (entry.imamName.isNotEmpty()) parts.add("Imam: ${entry.imamName}")
        return parts.joinToString(" · ")
    }

    // ── SILENT BROADCAST NOTIFICATION ────────────────────────────────────────

    fun notifyBroadcastStartSilent(ctx: Context, roomId: String, roomName: String) {
        // The channels are created at start (ToaApplication), so the silent channel for the
        // current generation exists.
        val channelId = activeId(ctx, CHANNEL_BROADCAST_SILENT)
        // The same 20-bit ID as notifyBroadcastStart, so one room has one notice to replace or cancel.
        val requestId = roomId.hashCode() and 0xFFFFF
        // This notice opens MainActivity with "roomId" and "fromBroadcast" extras, unlike the
        // other broadcast notices, which open MainTabActivity with the start_listening_* extras.
        val intent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            putExtra("roomId", roomId)
            putExtra("fromBroadcast", true)
        }
        val pendingIntent = PendingIntent.getActivity(ctx, requestId, intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val notif = NotificationCompat.Builder(ctx, channelId)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle("🕌 $roomName")
            .setContentText("Silent notification (room is muted)")
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .build()
        val nm = ctx.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // This replaces any notice posted for the same room by notifyBroadcastStart or
        // showBroadcastNotificationOnly.
        nm.notify(requestId, notif)
    }
}
