/*
 * Success handler for a room edit that ignores its value and updates only the status line.
 */
package com.example.toa

internal class EditRoomDoneCallback(
        private val fragment: BroadcastFragment
) : (Void?) -> Unit {
    override fun invoke(ignored: Void?) {
        fragment.tvBroadcastStatus.text = "Room updated!"
    }
}
