/*
 * Runs as a callback that ignores its Void? argument: it raises the entry's attendeeCount in a
 * database transaction, marks the entry as joined on the sheet, redraws the sheet's list and
 * confirms with a toast.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction

class JoinEntryAction(
    private val ref: DatabaseReference,
    private val sheet: QueueBottomSheet,
    private val entry: PrayerQueue,
    private val ctx: Context
) : (Void?) -> Unit {

    override fun invoke(it: Void?) {
        ref.child("attendeeCount").runTransaction(object : Transaction.Handler {
            override fun doTransaction(data: MutableData): Transaction.Result {
                // A missing count reads as 0, so the first join stores 1.
                val cur = data.getValue(Long::class.java) ?: 0L
                data.value = cur + 1
                return Transaction.success(data)
            }
            override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {}
        })
        // The local joined state and redraw do not wait for the transaction, whose onComplete is
        // empty.
        sheet.joinedEntryIds.add(entry.id)
        sheet.queueAdapter.notifyDataSetChanged()
        Toast.makeText(ctx, "✅ Joined ${entry.displayTitle()}!", Toast.LENGTH_SHORT).show()
    }
}
