package com.example.toa

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.util.Log
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

/**
 * Receives FCM data messages for room broadcasts and keeps the stored FCM token up to date.
 *
 * Messages carry a `type` field:
 *
 *   - "broadcast_start" — a room member started talking.
 *   - "broadcast_stop"  — the active room member stopped talking.
 *
 * Own-broadcast suppression:
 *
 * A `broadcast_start` whose `broadcasterId` equals the signed-in user's uid is ignored.
 *
 * Deduplication:
 *
 * The last room id that produced a broadcast is kept in SharedPreferences; a `broadcast_start`
 * for the same room within [DEDUP_WINDOW_MS] is ignored.
 *
 * Membership check:
 *
 * Before anything is shown, [RoomAccess.checkCanReceive] must confirm that this account may
 * receive broadcasts for the room.
 *
 * Per-room mute preferences:
 *
 * When a broadcast arrives for a muted room, only a silent notification is shown (no audio start).
 *
 * Range-gated notifications:
 *
 * Otherwise the device must be within the room's broadcast radius of the coordinates carried in
 * the payload (see [withinRange]). Out of range, the notification and audio are suppressed.
 *
 * Quiet-hours gating:
 *
 * Audio starts automatically only when autoplay is enabled and either quiet hours are not active
 * (see [com.example.toa.SettingsFragment.isQuietHoursActive]) or autoplay during quiet hours is
 * allowed; otherwise a broadcast start notification is shown instead.
 */
class ToaMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        Log.d(TAG, "FCM token refreshed — persisting to Firebase")
        persistToken(token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        super.onMessageReceived(message)

        val data = message.data
        Log.d(TAG, "FCM received: type=${data["type"]}, roomId=${data["roomId"]}")

        when (data["type"]) {
            "broadcast_start" -> {
                val roomId = data["roomId"] ?: run {
                    Log.w(TAG, "Missing roomId in broadcast_start")
                    return
                }
                val roomName = data["roomName"] ?: "Broadcast"
                val broadcasterId = data["broadcasterId"] ?: ""
                val myUid = Firebase.auth.currentUser?.uid ?: ""
                // Without the non-empty check, a signed-out device and a payload with no
                // broadcasterId would both give "" and the push would be wrongly skipped as this
                // user's own.
                if (myUid.isNotEmpty() && broadcasterId == myUid) {
                    Log.d(TAG, "Skipping own broadcast in room=$roomId")
                    return
                }

                // Dedup runs before the membership and range checks. The room is recorded only
                // once a notification or audio is actually produced, so a push suppressed later
                // does not start the 30 s window.
                if (isDuplicate(this, roomId)) return

                // Confirm this account may still receive broadcasts for the room before
                // surfacing a notification or audio.
                RoomAccess.checkCanReceive(roomId, myUid) { allowed ->
                    if (!allowed) {
                        Log.d(TAG, "Not a member of room=$roomId — suppressing notification and audio")
                        return@checkCanReceive
                    }

                    // The membership callback can run after onMessageReceived has returned, so
                    // handleBroadcastStart must not assume it still runs inside this call.
                    handleBroadcastStart(data, roomId, roomName)
                }
            }
            "broadcast_stop" -> {
                Log.d(TAG, "FCM broadcast_stop received")
                // A stop is never checked for sender, membership or duplicates; every
                // broadcast_stop stops listening.
                AudioStreamService.stopListening(this)
            }
            else -> {
                Log.d(TAG, "Unhandled FCM type: ${data["type"]}")
            }
        }
    }

    private fun handleBroadcastStart(data: Map<String, String>, roomId: String, roomName: String) {
        // Range check: only notify if device is within the room's broadcast radius.
        withinRange(data) { inRange ->
            if (!inRange) {
                Log.d(TAG, "Out of range for room=$roomId — suppressing notification and audio")
                return@withinRange
            }

            // Check if room is muted (after the range check: a muted room out of range gets nothing)
            if (isRoomMuted(this, roomId)) {
                Log.d(TAG, "Room $roomId is muted, showing silent notification only")
                NotificationHelper.notifyBroadcastStartSilent(this, roomId, roomName)
                // Muted rooms are recorded too, so a repeated push within the window does not post a
                // second silent notification.
                recordBroadcast(this, roomId)
                return@withinRange
            }

            // Recorded only when in range; out-of-range pushes leave the dedup state unchanged.
            recordBroadcast(this, roomId)

            // True only when quiet hours are active and autoplay during them is not allowed. Quiet
            // hours with the override on give false here, so autoplay still depends on the
            // autoplay setting.
            val respectQuietHours = isInQuietHours(this) &&
                    !SettingsFragment.isAutoplayDuringQuietHours(this)

            // Check if autoplay is enabled and we're not in quiet hours
            val shouldAutoPlay = !respectQuietHours && SettingsFragment.isAutoplayEnabled(this)

            if (shouldAutoPlay) {
                Log.d(TAG, "Autoplay enabled, starting audio stream for room=$roomId")
                AudioStreamService.autoStartListening(this, roomId, roomName)
            } else {
                Log.d(TAG, "Showing broadcast start notification for room=$roomId")
                NotificationHelper.notifyBroadcastStart(this, roomId, roomName)
                Log.d(TAG, "Autoplay disabled or in quiet hours - notification only")
            }
        }
    }

    /**
     * Checks whether the current device is within the `broadcastRadius` (metres) of the
     * coordinates carried in the FCM data payload.
     *
     * Delivers `true` (allow) if:
     *   - The payload contains no usable coordinates or radius.
     *   - Location permission has not been granted on this device.
     *   - The last-known location cannot be retrieved (null result, failure or exception).
     *   - The device is within the radius.
     *
     * Delivers `false` (suppress) when Location Tracking is turned off in the settings, or when
     * the device is outside the radius.
     */
    private fun withinRange(data: Map<String, String>, onResult: (inRange: Boolean) -> Unit) {
        // A field that is missing or not a number becomes null, and the check then allows the
        // broadcast.
        val lat = data["latitude"]?.toDoubleOrNull()
        val lng = data["longitude"]?.toDoubleOrNull()
        val radius = data["broadcastRadius"]?.toFloatOrNull()

        if (lat == null || lng == null || radius == null) {
            Log.d(TAG, "No room coordinates in payload — allowing (fallback)")
            onResult(true)
            return
        }

        val hasCoarse = checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        val hasFine = checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
                PackageManager.PERMISSION_GRANTED
        // Either coarse or fine permission is enough to attempt the check.
        if (!hasCoarse && !hasFine) {
            Log.d(TAG, "No location permission — allowing (fallback)")
            onResult(true)
            return
        }

        // With the Settings → Location Tracking toggle off, proximity-triggered playback and
        // notifications are suppressed.
        if (!SettingsFragment.isLocationEnabled(this)) {
            // Reached only with coordinates present and permission granted. Without permission the
            // earlier return allows the broadcast even when this toggle is off.
            Log.d(TAG, "Location Tracking is off — suppressing proximity-triggered playback")
            onResult(false)
            return
        }

        try {
            val client = LocationServices.getFusedLocationProviderClient(this)
            client.lastLocation
                .addOnSuccessListener { loc ->
                    if (loc == null) {
                        Log.d(TAG, "No last location — allowing (fallback)")
                        onResult(true)
                        return@addOnSuccessListener
                    }
                    // distanceBetween writes the distance in metres into results[0], so the array
                    // needs at least one slot.
                    val results = FloatArray(1)
                    Location.distanceBetween(loc.latitude, loc.longitude, lat, lng, results)
                    // The boundary is inclusive: a distance of exactly 500 m against a radius of
                    // 500 counts as in range.
                    val inRange = results[0] <= radius
                    Log.d(TAG, "Proximity check: ${results[0].toInt()}m vs ${radius.toInt()}m → inRange=$inRange")
                    onResult(inRange)
                }
                .addOnFailureListener {
                    Log.d(TAG, "Location lookup failed — allowing (fallback)")
                    onResult(true)
                }
        } catch (e: SecurityException) {
            // The permission can be revoked between the check above and this call.
            Log.w(TAG, "SecurityException on location — allowing (fallback): ${e.message}")
            onResult(true)
        }
    }

    companion object {
        private const val TAG = "ToaMessagingService"
        private const val PREFS_FILE = "toa_fcm_prefs"
        private const val KEY_LAST_BROADCAST = "last_broadcast_roomId"
        private const val KEY_LAST_BROADCAST_TIME = "last_broadcast_time"
        /** Window within which a duplicate FCM push for the same room is suppressed. */
        private const val DEDUP_WINDOW_MS = 30_000L

        /** Write the current FCM token under the authenticated user's UID in the Realtime Database. */
        fun persistToken(token: String) {
            // With no signed-in user nothing is written, and this token is not saved.
            val uid = Firebase.auth.currentUser?.uid ?: return
            // Each save goes under a new millisecond-timestamp child, so earlier tokens for the
            // uid stay alongside it.
            val ref = Firebase.database.reference
                .child("fcmTokens")
                .child(uid)
                .child(System.currentTimeMillis().toString())
            ref.setValue(token)
                .addOnSuccessListener { Log.d(TAG, "FCM token saved for uid=$uid") }
                .addOnFailureListener { e -> Log.w(TAG, "FCM token save failed: ${e.message}") }
        }

        /** Returns true if this roomId arrived recently and should be suppressed. */
        private fun isDuplicate(context: Context, roomId: String): Boolean {
            val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            val lastRoomId = prefs.getString(KEY_LAST_BROADCAST, "")
            // With nothing stored, lastTime is 0, so the elapsed time is far beyond the window.
            val lastTime = prefs.getLong(KEY_LAST_BROADCAST_TIME, 0L)
            val now = System.currentTimeMillis()
            // Only the most recent room is kept. Recorded at 1_000_000 ms, a push at 1_029_999
            // (29_999 elapsed) is a duplicate, but one at 1_030_000 is not. A push from another
            // room in between replaces the record.
            if (lastRoomId == roomId && now - lastTime < DEDUP_WINDOW_MS) {
                Log.d(TAG, "Duplicate FCM for room=$roomId within $DEDUP_WINDOW_MS ms, skipping")
                return true
            }
            return false
        }

        internal fun recordBroadcast(context: Context, roomId: String) {
            val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            prefs.edit()
                .putString(KEY_LAST_BROADCAST, roomId)
                .putLong(KEY_LAST_BROADCAST_TIME, System.currentTimeMillis())
                .apply()
        }

        /** Returns true if this room is muted by the user. */
        private fun isRoomMuted(context: Context, roomId: String): Boolean {
            val prefs = context.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
            // A missing preference means no room is muted.
            val mutedRooms = prefs.getString("pref_muted_rooms", "") ?: ""
            // A comma-separated list: a whole id matches, not part of another.
            return mutedRooms.split(",").contains(roomId)
        }

        /** Returns true if we're currently in quiet hours. */
        internal fun isInQuietHours(context: Context): Boolean {
            return SettingsFragment.isQuietHoursActive(context)
        }
    }
}
