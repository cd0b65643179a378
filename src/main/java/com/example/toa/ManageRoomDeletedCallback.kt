/*
 * Success handler for a single room deletion that ignores its value and updates only the status
 * line.
 */
package com.example.toa

internal class ManageRoomDeletedCallback(
        private val fragment: BroadcastFragment
) : (Void?) -> Unit {
    override fun invoke(ignored: Void?) {
        fragment.tvBroadcastStatus.text = "Room deleted"
    }
}
