/*
 * Success handler for a room registration that names the registered room in the status line.
 */
package com.example.toa

internal class RegisterRoomDoneCallback(
        private val fragment: BroadcastFragment,
        private val name: String
) : (Void?) -> Unit {
    override fun invoke(ignored: Void?) {
        fragment.tvBroadcastStatus.text = "Room '$name' registered!"
    }
}
