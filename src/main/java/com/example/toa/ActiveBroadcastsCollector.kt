package com.example.toa

import com.example.toa.MainTabActivity.RoomBroadcastState
import com.google.firebase.database.DataSnapshot

/**
 * Listener body — collects every room where a broadcast is live
 * and hands the resulting list to the caller. Each room reports
 * whether the broadcast is active (via either the currentBroadcast
 * node or the webrtc node — either is enough), who started it,
 * the last heartbeat time, and whether any listener is registered.
 * Does NOT contain any cleanup logic; that is in StaleBroadcastScanner.
 */
internal class ActiveBroadcastsCollector(
    private val callback: (List<RoomBroadcastState>) -> Unit
) : (DataSnapshot) -> Unit {
    override fun invoke(snapshot: DataSnapshot) {
        val broadcasts = mutableListOf<RoomBroadcastState>()

        for (roomSnap in snapshot.children) {
            val roomId = roomSnap.key ?: continue

            // Read isActive from new location (currentBroadcast) OR old location (webrtc)
            val currentBroadcastActive = roomSnap.child("currentBroadcast/isActive").getValue(Boolean::class.java) ?: false
            val webrtcActive = roomSnap.child("webrtc/isActive").getValue(Boolean::class.java) ?: false
            // Either flag is enough, so a room marked active only under webrtc is still reported.
            val isActive = currentBroadcastActive || webrtcActive

            if (isActive) {
                // Try to get broadcasterId from new location first, fallback to old
                val broadcasterId = roomSnap.child("currentBroadcast/broadcasterId").getValue(String::class.java)
                    ?: roomSnap.child("webrtc/broadcasterId").getValue(String::class.java)
                    ?: ""

                // The heartbeat is read only from webrtc; a missing value becomes 0.
                val heartbeat = roomSnap.child("webrtc/broadcasterHeartbeat").getValue(Long::class.java) ?: 0L
                // A listeners node that exists but has no children yields false.
                val hasListeners = roomSnap.child("webrtc/listeners").childrenCount > 0

                // isActive is always true here because only active rooms are added.
                broadcasts.add(RoomBroadcastState(roomId, isActive, broadcasterId, heartbeat, hasListeners))
            }
        }

        // Called once per snapshot, with an empty list when no room is active.
        callback(broadcasts)
    }
}
