/*
 * Stores a room's join-request status, read from a snapshot, into the fragment's myJoinRequests
 * under code.
 */
package com.example.toa

import com.google.firebase.database.DataSnapshot

class LookUpRoomCodeCallback(private val fragment: RoomsFragment, private val code: String) : (DataSnapshot) -> Unit {
    override fun invoke(s: DataSnapshot) {
        val status = s.getValue(String::class.java)
        // A missing value leaves any earlier status for this code unchanged.
        if (status != null) fragment.myJoinRequests[code] = status
    }
}
