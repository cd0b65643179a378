/*
 * Callback run on a Firebase snapshot of a room that decides whether a new broadcast may start. It
 * refuses while a live broadcast is active, clears a stale one, and otherwise hands the room and
 * selected index to the fragment's proceedWithBroadcast.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot

internal class StartBroadcastListener(
    private val roomId: String,
    private val fragment: BroadcastFragment,
    private val selectedIdx: Int
) : (DataSnapshot) -> Unit {

    override fun invoke(snap: DataSnapshot) {
        // A broadcast counts as active if either currentBroadcast/isActive or webrtc/isActive is set
        val currentBroadcastActive = snap.child("currentBroadcast/isActive").getValue(Boolean::class.java) ?: false
        val webrtcActive = snap.child("webrtc/isActive").getValue(Boolean::class.java) ?: false
        
        // An active broadcast whose heartbeat is too old is treated as stale
        val heartbeat = snap.child("webrtc/broadcasterHeartbeat").getValue(Long::class.java) ?: 0L
        val now = System.currentTimeMillis()
        // Example: a heartbeat 45,000 ms old is stale, and one 30,000 ms old is live. A missing
        // heartbeat reads as 0 and never counts as stale, so an active flag with no heartbeat
        // blocks the start.
        val isStale = heartbeat > 0L && (now - heartbeat) > 40000L // > 40s = stale
        
        val isAnythingActive = currentBroadcastActive || webrtcActive

        if (isAnythingActive && !isStale) {
            fragment.tvBroadcastStatus.text = "\u274c Another broadcast is already active in this room"
            Log.w("BroadcastFragment", "Active broadcast present in Firebase for room $roomId, cannot start")
            return
        } else if (isAnythingActive && isStale) {
            Log.w("BroadcastFragment", "Stale broadcast found in room $roomId. Clearing and proceeding.")
            fragment.clearRoomBroadcastState(roomId)
        }
        fragment.proceedWithBroadcast(roomId, selectedIdx)
    }
}
