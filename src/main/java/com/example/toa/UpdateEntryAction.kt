/*
 * Invoked with null, the only value Nothing? allows. It shows a toast, builds a copy of existing
 * carrying the edited fields, and for prayer entries schedules notifications for that copy under
 * the sheet's room name.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast
import kotlin.jvm.internal.Ref

internal class UpdateEntryAction(
    private val ctx: Context,
    private val existing: PrayerQueue,
    private val entryType: String,
    private val prayerName: String,
    private val imamName: String,
    private val speakerName: String,
    private val khatibName: String,
    private val khutbahTopic: String,
    private val khutbahTimeValue: Long,
    private val customLabel: String,
    private val topic: String,
    private val scheduledTime: Long,
    private val endTimeValue: Long,
    private val recurrence: String,
    private val selectedEndDate: Ref.LongRef,
    private val iqomahDelay: Int,
    private val isPrayer: Boolean,
    private val sheet: QueueBottomSheet
) : (Nothing?) -> Unit {
    override fun invoke(it: Nothing?) {
        Toast.makeText(ctx, "✅ Updated", Toast.LENGTH_SHORT).show()
        // copy keeps the id and every field not named here from existing. The recurrence end date
        // is read from its Ref only at this point, so a date picked after construction is
        // included.
        val updated = existing.copy(
            entryType = entryType,
            prayerName = prayerName,
            imamName = imamName,
            speakerName = speakerName,
            khatibName = khatibName,
            khutbahTopic = khutbahTopic,
            khutbahTime = khutbahTimeValue,
            customLabel = customLabel,
            topic = topic,
            scheduledTime = scheduledTime,
            endTime = endTimeValue,
            recurrence = recurrence,
            recurrenceEndDate = selectedEndDate.element,
            iqomahDelayMinutes = iqomahDelay
        )
        // Entries that are not prayers get no notifications scheduled on this path.
        if (isPrayer) {
            NotificationHelper.schedulePrayerNotifications(ctx, updated, sheet.roomName)
        }
    }
}
