package com.example.toa

import android.widget.Toast

internal class ConfirmDeleteAction(
    private val sheet: QueueBottomSheet,
    private val entry: PrayerQueue
) : (Nothing?) -> Unit {
    override fun invoke(it: Nothing?) {
        Toast.makeText(sheet.requireContext(), "Removed", Toast.LENGTH_SHORT).show()
        // Masking the id hash to its low 20 bits keeps the notification id within 0..1048575.
        NotificationHelper.cancelNotification(sheet.requireContext(), entry.id.hashCode() and 0xFFFFF)
    }
}
