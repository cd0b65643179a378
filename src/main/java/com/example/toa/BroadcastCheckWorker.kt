package com.example.toa

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.tasks.await
import java.util.concurrent.TimeUnit

/**
 * Periodic broadcast check via WorkManager.
 *
 * Reconciles topic subscriptions with the rooms in range of the device and
 * handles active broadcasts nearby, with dedup, room mute and quiet hours.
 */
class BroadcastCheckWorker(context: Context, params: WorkerParameters) :
    CoroutineWorker(context, params) {

    companion object {
        private const val TAG = "BroadcastCheckWorker"
        private const val WORK_NAME = "periodic_broadcast_check"
        private const val PREFS_FILE = "toa_fcm_prefs"
        private const val KEY_LAST_BROADCAST = "last_broadcast_roomId"
        private const val KEY_LAST_BROADCAST_TIME = "last_broadcast_time"
        /**
         * Only the last notified room and its time are kept, so a notice for another room ends the
         * window for the previous one.
         */
        private const val DEDUP_WINDOW_MS = 30_000  // 30 seconds

        /** Checks if the same room was already notified within the last 30 seconds. */
        private fun isDuplicate(context: Context, roomId: String): Boolean {
            val prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE)
            val lastRoomId = prefs.getString(KEY_LAST_BROADCAST, "")
            val lastTime = prefs.getLong(KEY_LAST_BROADCAST_TIME, 0L)
            val now = System.currentTimeMillis()

            // A gap of 29_999 ms counts as a duplicate; 30_000 ms or more does not.
            if (lastRoomId == roomId && (now - lastTime) < DEDUP_WINDOW_MS) {
                Log.d(TAG, "Duplicate check for room=$roomId within $DEDUP_WINDOW_MS ms, skipping")
                return true
            }
            return false
        }

        /** Records the roomId and timestamp for dedup tracking. */
        private fun recordBroadcast(context: Context, roomId: String) {
            context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit()
                .putString(KEY_LAST_BROADCAST, roomId)
                .putLong(KEY_LAST_BROADCAST_TIME, System.currentTimeMillis())
                .apply()
        }

        /** Checks if notifications are muted for the given room. */
        private fun isRoomMuted(context: Context, roomId: String): Boolean {
            return context.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
                .getString("pref_muted_rooms", "")
                .orEmpty()
                // A comma-separated list: a whole id matches, not part of another.
                .split(",")
                .contains(roomId)
        }

        /** Distance in metres between two points, as Location.distanceBetween gives it. */
        private fun distanceMeters(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Float {
            val result = FloatArray(1)
            android.location.Location.distanceBetween(lat1, lon1, lat2, lon2, result)
            return result[0]
        }

        /** Checks if we're currently in quiet hours. */
        private fun isInQuietHours(context: Context): Boolean {
            return SettingsFragment.isQuietHoursActive(context)
        }

        /** Schedules the periodic worker. */
        fun schedule(context: Context) {
            // Exponential backoff starts at 1 minute and applies to runs that return retry.
            val request = PeriodicWorkRequestBuilder<BroadcastCheckWorker>(15, TimeUnit.MINUTES)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()

            // KEEP leaves an already scheduled run as it is, so calling this again does not
            // restart the 15-minute period.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
            Log.d(TAG, "scheduled periodic broadcast worker")
        }
    }

    /**
     * Reads the device's last known location, reconciles topic subscriptions
     * with the rooms whose broadcastRadius covers it, then handles rooms that
     * are currently broadcasting: silent notification for muted rooms,
     * otherwise autoplay or a Silent Zone announcement.
     */
    override suspend fun doWork(): Result {
        Log.d(TAG, "running periodic broadcast check")

        // Skip the check entirely when location tracking is off.
        if (!SettingsFragment.isLocationEnabled(applicationContext)) {
            Log.d(TAG, "Location Tracking is off — skipping periodic proximity check")
            // Success rather than retry, so no backoff runs start while tracking is off.
            return Result.success()
        }

        try {
            val fused = LocationServices.getFusedLocationProviderClient(applicationContext)
            // With no cached fix there is nothing to measure from, so the run is retried under the
            // backoff.
            val loc = fused.lastLocation.await() ?: return Result.retry()
            val myLat = loc.latitude
            val myLon = loc.longitude
            // Single roomList fetch — both the reconcile and the broadcast
            // scan below need it, so we read it once and reuse the snapshot.
            val roomSnap = Firebase.database.reference
                .child("prayerRooms").get().await()
            // Empty when no user is signed in.
            val myUid = Firebase.auth.currentUser?.uid.orEmpty()
            // Build the in-range set (rooms whose broadcastRadius covers our position).
            val nearbyRoomIds = mutableSetOf<String>()
            for (rs in roomSnap.children) {
                val rid = rs.key ?: continue
                val rlat = rs.child("latitude").getValue(Double::class.java) ?: continue
                val rlon = rs.child("longitude").getValue(Double::class.java) ?: continue
                // Rooms without broadcastRadius default to 500 metres.
                val broadcastRadius = (rs.child("broadcastRadius").getValue(Long::class.java)
                    ?: 500L).toFloat()
                val dist = distanceMeters(myLat, myLon, rlat, rlon)
                if (dist <= broadcastRadius) nearbyRoomIds.add(rid)
            }
            // Rooms without coordinates never reach this set, so they always count as out of
            // range.
            TopicSubscriptionManager.reconcile(applicationContext, nearbyRoomIds)

            // Now check for currently-broadcasting rooms: notification display,
            // dedup and auto-start listening.
            for (rs in roomSnap.children) {
                val webrtc = rs.child("webrtc")
                val isActive = webrtc.child("isActive").getValue(Boolean::class.java) ?: false
                if (!isActive) continue

                val broadcasterId = webrtc.child("broadcasterId").getValue(String::class.java).orEmpty()
                // The emptiness check keeps a signed-out device from matching a room whose
                // broadcasterId is missing.
                if (myUid.isNotEmpty() && broadcasterId == myUid) {
                    Log.d(TAG, "Skipping room ${rs.key} — this device is the broadcaster")
                    continue
                }

                if (!RoomAccess.canReceive(rs, myUid)) continue
                val roomId = rs.key ?: continue
                if (isDuplicate(applicationContext, roomId)) continue

                val latitude = rs.child("latitude").getValue(Double::class.java) ?: continue
                val longitude = rs.child("longitude").getValue(Double::class.java) ?: continue
                val broadcastRadius = (rs.child("broadcastRadius").getValue(Long::class.java)
                    ?: 500L).toFloat()
                val dist = distanceMeters(myLat, myLon, latitude, longitude)
                if (dist >= broadcastRadius) continue

                // The mute check comes after the distance check, so a muted room out of range
                // gets no notice.
                val isMuted = isRoomMuted(applicationContext, roomId)
                if (isMuted) {
                    Log.d(TAG, "Room $roomId is muted, showing silent notification only")
                    val roomName = rs.child("name").getValue(String::class.java) ?: "Broadcast"
                    NotificationHelper.notifyBroadcastStartSilent(applicationContext, roomId, roomName)
                    // Muted rooms are recorded too, so they are held back for the dedup window
                    // like any other room.
                    recordBroadcast(applicationContext, roomId)
                    continue
                }

                val roomName = rs.child("name").getValue(String::class.java) ?: "Broadcast"
                // Record for dedup before starting playback or announcing.
                recordBroadcast(applicationContext, roomId)

                // In quiet hours without "autoplay during quiet hours", never autoplay.
                val respectQuietHours = isInQuietHours(applicationContext) &&
                    !SettingsFragment.isAutoplayDuringQuietHours(applicationContext)

                // Autoplay needs autoplay enabled and either no quiet hours or autoplay allowed
                // during them.
                val canAutoplay = !respectQuietHours && SettingsFragment.isAutoplayEnabled(applicationContext)
                if (canAutoplay) {
                    Log.d(TAG, "Autoplay enabled, starting audio stream for room=$roomId")
                    AudioStreamService.autoStartListening(applicationContext, roomId, roomName)
                } else {
                    // Autoplay disabled or quiet hours: announce via Silent Zone instead.
                    SilentZone.announce(
                        applicationContext, rs, myLat, myLon, roomId, roomName,
                    )
                    Log.d(TAG, "Autoplay disabled or in quiet hours — notification only for $roomName")
                }
            }
        } catch (e: Exception) {
            // Any failure, including the database read, is retried with backoff.
            Log.w(TAG, "check failed", e)
            return Result.retry()
        }
        return Result.success()
    }
}
