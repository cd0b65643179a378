/*
 * Auto-fills a room's prayer queue from calculated prayer times. It reads the existing queue
 * snapshot, skips prayers whose time is unset, already past or duplicated, and pushes one pending,
 * non-recurring entry per remaining prayer under a new key. A toast then reports how many entries
 * were added.
 */
package com.example.toa

import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

class FillQueueCallback(
    val times: PrayerTimeCalculator.Times,
    val fragment: RoomsFragment,
    val queueRef: DatabaseReference,
    val uid: String
) : (DataSnapshot) -> Unit {
    override fun invoke(queueSnap: DataSnapshot) {
        // Children with no prayerName string are dropped here, so they never count as duplicates.
        val existing = queueSnap.children.mapNotNull { c ->
            val n = c.child("prayerName").getValue(String::class.java)
            n?.let { it to PrayerQueue.recurrenceOf(c) }
        }
        var added = 0
        for ((name, time) in times.asPrayerList()) {
            // A time of zero or less is skipped along with past times. A time exactly equal to now
            // is also skipped because the check is <=.
            if (time <= 0) continue
            if (time <= System.currentTimeMillis()) continue
            // An entry of the same prayer within 30 minutes counts as a duplicate
            val dup = existing.any { (n, r) -> 
                n == name && r.occursNear(time, 1_800_000L) 
            }
            if (dup) continue
            // If push yields no key, that prayer is skipped and not counted.
            val key = queueRef.push().key ?: continue
            queueRef.child(key).setValue(mapOf(
                "id" to key, "entryType" to "prayer", "prayerName" to name,
                "imamName" to "", "speakerName" to "", "topic" to "",
                "durationMinutes" to 0, "scheduledTime" to time,
                "recurrence" to "once", "recurrenceIntervalDays" to 0,
                "recurrenceEndDate" to 0L,
                "addedBy" to uid, "addedAt" to System.currentTimeMillis(),
                "status" to "pending", 
                "notes" to "Auto-filled from calculated prayer times",
                "iqomahDelayMinutes" to 15,
                "iqomahStatus" to "waiting", "iqomahStartTime" to 0L,
                "attendeeCount" to 0))
            // The count covers writes that were issued, not writes confirmed by the database,
            // because setValue completes asynchronously.
            added++
        }
        val message = if (added > 0) "🕐 Added $added prayer(s) to the queue" else "Queue already up to date for today"
        // The entries are written even when the Rooms tab has gone; only the toast is skipped.
        fragment.context?.let { Toast.makeText(it, message, Toast.LENGTH_SHORT).show() }
    }
}
