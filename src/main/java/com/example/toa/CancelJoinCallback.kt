/*
 * Handles the result of cancelling a join request. On success it removes the room's pending entry,
 * redraws the room list and confirms. On failure it shows the error.
 */
package com.example.toa

import android.widget.Toast

class CancelJoinCallback(private val fragment: RoomsFragment, private val room: PrayerRoom) : (Boolean, String?) -> Unit {
    override fun invoke(ok: Boolean, err: String?) {
        // Return early once detached, because requireContext below would throw.
        if (!fragment.isAdded) return
        if (ok) {
            fragment.myJoinRequests.remove(room.id)
            // The redraw reuses the last rooms snapshot so the cancelled request disappears at
            // once. If no snapshot exists yet, nothing is redrawn.
            fragment.lastRoomsSnapshot?.let { fragment.renderRooms(it) }
            Toast.makeText(fragment.requireContext(), "Request cancelled", Toast.LENGTH_SHORT).show()
        } else {
            Toast.makeText(fragment.requireContext(), "Could not cancel: $err", Toast.LENGTH_LONG).show()
        }
    }
}
