/*
 * Lowers a counter by one inside a database transaction and never lets it go below zero. A missing
 * value is read as 1, so it becomes 0, and a stored 0 stays 0.
 */
package com.example.toa

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction

class LeaveQueueHandler : Transaction.Handler {
    override fun doTransaction(data: MutableData): Transaction.Result {
        val cur = (data.getValue(Long::class.java) ?: 1L)
        data.value = (cur - 1).coerceAtLeast(0L)
        return Transaction.success(data)
    }

    override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
    }
}
