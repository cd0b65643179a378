/*
 * Runs as a callback that ignores its Void? argument: it confirms the addition with a toast,
 * builds a PrayerQueue from the captured fields, and passes it to NotificationHelper with the
 * sheet's room name, but only for prayer entries.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast
import kotlin.jvm.internal.Ref

class EntryQueuedAction(
    private val ctx: Context,
    private val displayLabel: String,
    private val key: String,
    private val entryType: String,
    private val prayerName: String,
    private val imamName: String,
    private val speakerName: String,
    private val topic: String,
    private val scheduledTime: Long,
    private val recurrence: String,
    private val selectedEndDate: Ref.LongRef,
    private val iqomahDelay: Int,
    private val isPrayer: Boolean,
    private val sheet: QueueBottomSheet
) : (Void?) -> Unit {

    override fun invoke(it: Void?) {
        Toast.makeText(ctx, "✅ Added $displayLabel to queue", Toast.LENGTH_SHORT).show()
        // The recurrence end date is read from the shared LongRef when invoke runs, not when this
        // object is built, so later changes to that ref are used.
        val newEntry = PrayerQueue(
            id = key,
            entryType = entryType,
            prayerName = prayerName,
            imamName = imamName,
            speakerName = speakerName,
            topic = topic,
            scheduledTime = scheduledTime,
            recurrence = recurrence,
            recurrenceEndDate = selectedEndDate.element,
            iqomahDelayMinutes = iqomahDelay
        )
        if (isPrayer) NotificationHelper.schedulePrayerNotifications(ctx, newEntry, sheet.roomName)
    }
}
