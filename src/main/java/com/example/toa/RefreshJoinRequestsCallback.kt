/*
 * Copies a string status from a snapshot into the caller's results map under roomId.
 */
package com.example.toa

import com.google.firebase.database.DataSnapshot

class RefreshJoinRequestsCallback(private val results: MutableMap<String, String>, private val roomId: String?) : (DataSnapshot) -> Unit {
    override fun invoke(s: DataSnapshot) {
        val status = s.getValue(String::class.java)
        // A null roomId throws here, but only when a status is present.
        if (status != null) results[roomId!!] = status
    }
}
