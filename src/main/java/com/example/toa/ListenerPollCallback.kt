/*
 * While the manager is broadcasting, scans a room's listener entries. It opens a peer for each
 * listener whose status is waiting or reconnecting and that has no entry in broadcasterPeers yet.
 * It records that listener's timestamp once the connection starts, then refreshes the broadcaster
 * status.
 */
package com.example.toa

import com.google.firebase.database.DataSnapshot

/**
 * Polling callback.
 * Connects to listeners in 'waiting' or 'reconnecting' state that have no peer yet.
 */
internal class ListenerPollCallback(
    private val roomId: String,
    private val manager: LiveBroadcastManager
) : (DataSnapshot) -> Unit {
    override fun invoke(snapshot: DataSnapshot) {
        // When broadcasting has stopped, both the scan and the status refresh are skipped.
        if (!manager.isBroadcasting) return
        snapshot.children.forEach { child ->
            val listenerId = child.key ?: return@forEach
            val status = child.child("status").getValue(String::class.java) ?: ""
            if (status != "waiting" && status != "reconnecting") return@forEach
            // A listener that already has a peer is skipped, so repeated polls do not open a
            // second connection.
            if (manager.broadcasterPeers[listenerId] == null) {
                android.util.Log.d("[WebRTC]", "🔄 POLL: Detected new listener $listenerId - creating connection")
                if (manager.connectToListener(roomId, listenerId)) {
                    // The timestamp is stored only when connectToListener returns true, and a
                    // missing timestamp is stored as 0.
                    manager.peerListenerTs[listenerId] = child.child("timestamp").getValue(Long::class.java) ?: 0L
                }
            }
        }
        manager.updateBroadcasterStatus()
    }
}
