package com.example.toa

import android.widget.Toast

internal class ConfirmDeleteAction(
    private val sheet: QueueBottomSheet,
    private val entry: PrayerQueue
) : (Nothing?) -> Unit {
    override fun invoke(it: Nothing?) {
        Toast.makeText(sheet.requireContext(), "Removed", Toast.LENGTH_SHORT).show()
        // Masking the id hash to its low 20 bits keeps the notification id within 0..1048575. The
        // entry's three alarms (at time, before, iqomah) use that id, +1 and +2.
        val baseId = entry.id.hashCode() and 0xFFFFF
        for (id in baseId..baseId + 2) NotificationHelper.cancelNotification(sheet.requireContext(), id)
    }
}
