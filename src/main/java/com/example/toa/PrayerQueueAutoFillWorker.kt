package com.example.toa

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.tasks.await
import java.util.Calendar
import java.util.TimeZone
import java.util.concurrent.TimeUnit

private const val TAG = "PrayerQueueAutoFill"

/**
 * Per-room opt-in auto-fill of a mosque's prayer queue with the daily prayers computed from the
 * room's coordinates, using [PrayerTimeCalculator]. Rooms without `autoQueueFromPrayerTimes` are
 * untouched, so this is entirely opt-in.
 *
 * On each run it computes today's and tomorrow's times (so there's always a day ahead in the
 * queue) and adds any that aren't already queued.
 *
 * It runs under the app's logged-in user (needs write access to the room's queue); the worker
 * no-ops if there's no one signed in.
 */
class PrayerQueueAutoFillWorker(context: Context, params: WorkerParameters)
    : CoroutineWorker(context, params) {

    /**
     * Returns success rather than retry when signed out, so a signed-out device doesn't loop on
     * retries.
     */
    override suspend fun doWork(): Result {
        val uid = Firebase.auth.currentUser?.uid
        if (uid.isNullOrEmpty()) {
            Log.d(TAG, "not signed in — nothing to fill")
            return Result.success()
        }
        // Any exception retries the whole run. Entries already written stay, and the duplicate
        // check below stops them being added twice.
        return try {
            var added = 0
            val rooms = Firebase.database.reference.child("prayerRooms").get().await()
            for (roomSnap in rooms.children) {
                val roomId = roomSnap.key ?: continue
                // A missing flag counts as off.
                val enabled = roomSnap.child("autoQueueFromPrayerTimes").getValue(Boolean::class.java) ?: false
                if (!enabled) continue

                // Only an admin of the room may write its queue; skip rooms we don't manage.
                val admin = roomSnap.child("admin").getValue(String::class.java) ?: ""
                // Either a true entry under "admins" or a match on the single "admin" field
                // qualifies. uid is non-empty here, so an empty "admin" never matches.
                val isAdmin = (roomSnap.child("admins").child(uid).getValue(Boolean::class.java) ?: false) || uid == admin
                if (!isAdmin) continue

                // Skip a disabled room, unless its disable period has already passed.
                val isDisabled = roomSnap.child("isDisabled").getValue(Boolean::class.java) ?: false
                val disabledUntil = roomSnap.child("disabledUntil").getValue(Long::class.java) ?: 0L
                // A disabledUntil of 0 means disabled with no end. A room is skipped only while
                // isDisabled is true.
                if (isDisabled && (disabledUntil == 0L || System.currentTimeMillis() < disabledUntil)) continue

                // Rooms without both coordinates are skipped.
                val lat = roomSnap.child("latitude").getValue(Double::class.java) ?: continue
                val lng = roomSnap.child("longitude").getValue(Double::class.java) ?: continue
                val params = paramsFrom(roomSnap)

                // Each call re-reads the queue, so the tomorrow pass sees entries the today pass
                // just wrote.
                added += fillRoom(roomId, lat, lng, params, uid, dayOffset = 0)   // today
                added += fillRoom(roomId, lat, lng, params, uid, dayOffset = 1)   // tomorrow
            }
            Log.d(TAG, "auto-fill complete — added $added entr(ies)")
            Result.success()
        } catch (e: Exception) {
            Log.w(TAG, "auto-fill failed, will retry: ${e.message}")
            Result.retry()
        }
    }

    private fun paramsFrom(roomSnap: DataSnapshot): PrayerTimeCalculator.Params {
        val method = roomSnap.child("prayerCalcMethod").getValue(String::class.java) ?: "MWL"
        val asr = roomSnap.child("asrShadowFactor").getValue(Double::class.java) ?: 1.0
        val elevation = roomSnap.child("elevationMeters").getValue(Double::class.java) ?: 0.0
        val preset = PrayerTimeCalculator.Method.fromNameOrNull(method)
        // "CUSTOM", or any name fromNameOrNull doesn't resolve, uses the room's own angles. The
        // room's Asr factor and elevation override the preset either way.
        return if (preset != null && method != "CUSTOM") {
            preset.params.copy(asrShadowFactor = asr, elevationMeters = elevation)
        } else {
            PrayerTimeCalculator.Params(
                fajrAngle = roomSnap.child("fajrAngle").getValue(Double::class.java) ?: 18.0,
                ishaAngle = roomSnap.child("ishaAngle").getValue(Double::class.java) ?: 17.0,
                ishaMinutesAfterMaghrib = (roomSnap.child("ishaMinutesAfterMaghrib").getValue(Int::class.java) ?: 0)
                    .takeIf { it > 0 },
                maghribAngle = roomSnap.child("maghribAngle").getValue(Double::class.java) ?: 0.833,
                asrShadowFactor = asr,
                elevationMeters = elevation
            )
        }
    }

    /** Add the prayers for [dayOffset] that aren't already queued. Returns how many were added. */
    private suspend fun fillRoom(
        roomId: String, lat: Double, lng: Double,
        params: PrayerTimeCalculator.Params, uid: String, dayOffset: Int
    ): Int {
        // Dates and times use the device's default time zone, not one stored on the room.
        val cal = Calendar.getInstance().apply { add(Calendar.DAY_OF_YEAR, dayOffset) }
        val times = PrayerTimeCalculator.compute(lat, lng, cal, TimeZone.getDefault(), params)

        val queueRef = Firebase.database.reference.child("prayerRooms/$roomId/prayerQueue")
        val existing = queueRef.get().await()
        // Existing recurring/once prayers, so a recurring series dedupes the same as a one-off.
        val existingPrayers = existing.children.mapNotNull { c ->
            c.child("prayerName").getValue(String::class.java)?.let { it to PrayerQueue.recurrenceOf(c) }
        }

        var added = 0
        for ((name, whenMs) in times.asPrayerList()) {
            // Late in the day, today's pass adds nothing for prayers already past.
            if (whenMs <= 0L || whenMs <= System.currentTimeMillis()) continue // unknown or already passed
            // Already queued — this prayer (or an occurrence of its series within 30 minutes) is present.
            if (existingPrayers.any { (n, rec) -> n == name && rec.occursNear(whenMs, 30 * 60_000L) }) continue
            // A null push key skips this prayer without failing the run.
            val id = queueRef.push().key ?: continue
            queueRef.child(id).setValue(
                mapOf(
                    "id" to id,
                    "entryType" to "prayer",
                    "prayerName" to name,
                    "imamName" to "",
                    "speakerName" to "",
                    "topic" to "",
                    "durationMinutes" to 0,
                    "scheduledTime" to whenMs,
                    "recurrence" to "once",
                    "recurrenceIntervalDays" to 0,
                    "recurrenceEndDate" to 0L,
                    "addedBy" to uid,
                    "addedAt" to System.currentTimeMillis(),
                    "status" to "pending",
                    "notes" to "Auto-filled from calculated prayer times",
                    "iqomahDelayMinutes" to 15,
                    "iqomahStatus" to "waiting",
                    "iqomahStartTime" to 0L,
                    "attendeeCount" to 0
                )
            ).await()
            added++
        }
        return added
    }

    companion object {
        private const val WORK_NAME = "prayer_queue_autofill"

        /** Run every 12 hours — frequent enough to keep a day ahead and catch new rooms/day rollovers. */
        fun schedule(context: Context) {
            // Twelve hours is well above WorkManager's 15-minute minimum period.
            val request = PeriodicWorkRequestBuilder<PrayerQueueAutoFillWorker>(12, TimeUnit.HOURS).build()
            // UPDATE keeps a single unique job under WORK_NAME, so calling schedule repeatedly
            // never stacks workers.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request
            )
            Log.d(TAG, "scheduled periodic prayer queue auto-fill")
        }
    }
}
