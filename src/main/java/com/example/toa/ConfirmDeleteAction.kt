package com.example.toa

import android.content.Context
import android.widget.Toast

/** ctx is the sheet's context, taken when the delete was asked: a sheet closed since still cancels. */
internal class ConfirmDeleteAction(
    private val ctx: Context,
    private val entry: PrayerQueue
) : (Nothing?) -> Unit {
    override fun invoke(it: Nothing?) {
        Toast.makeText(ctx, "Removed", Toast.LENGTH_SHORT).show()
        // Masking the id hash to its low 20 bits keeps the notification id within 0..1048575. The
        // entry's three alarms (at time, before, iqomah) use that id, +1 and +2.
        val baseId = entry.id.hashCode() and 0xFFFFF
        for (id in baseId..baseId + 2) NotificationHelper.cancelNotification(ctx, id)
    }
}
