/*
 * Undoes a queue join. It decrements the entry's attendee count through a LeaveQueueHandler
 * transaction, drops the entry id from the sheet's joined set and refreshes the list, without
 * waiting for the transaction to finish.
 */
package com.example.toa

import android.widget.Toast
import com.google.firebase.database.DatabaseReference

internal class LeaveQueueAction(
    private val queueRef: DatabaseReference,
    private val sheet: QueueBottomSheet,
    private val entry: PrayerQueue
) : (Nothing?) -> Unit {
    override fun invoke(it: Nothing?) {
        queueRef.child("attendeeCount").runTransaction(LeaveQueueHandler())
        sheet.joinedEntryIds.remove(entry.id)
        sheet.queueAdapter.notifyDataSetChanged()
        // A sheet closed before the removal completed shows no toast.
        sheet.context?.let { Toast.makeText(it, "Left queue", Toast.LENGTH_SHORT).show() }
    }
}
