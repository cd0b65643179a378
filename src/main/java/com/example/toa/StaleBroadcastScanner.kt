package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference

/**
 * Scans all prayer rooms for active broadcasts whose broadcaster heartbeat
 * is older than [staleThresholdMs] (measured from [now]) and resets both the
 * `currentBroadcast` and `webrtc` nodes of those rooms. Each stale room
 * produces a per-room StaleBroadcastClearedCallback.
 */
internal class StaleBroadcastScanner(
    private val now: Long,
    private val staleThresholdMs: Long,
    private val database: DatabaseReference
) : (DataSnapshot) -> Unit {
    override fun invoke(snapshot: DataSnapshot) {
        // Iterate over all prayer rooms directly under prayerRooms/
        for (roomSnap in snapshot.children) {
            val roomId = roomSnap.key ?: continue
            // A missing isActive counts as inactive, so that room is skipped.
            val isActive = roomSnap.child("currentBroadcast/isActive").getValue(Boolean::class.java) ?: false
            if (isActive) {
                // Check if broadcaster's heartbeat has gone stale
                val heartbeatTime = roomSnap.child("webrtc/broadcasterHeartbeat").getValue(Long::class.java) ?: 0L
                // A missing heartbeat reads as 0, so the gap equals now and the room counts as
                // stale. Example: now=100000 and heartbeat=95000 give 5000ms.
                val timeSinceHeartbeat = now - heartbeatTime

                // Strictly greater, so a gap exactly equal to the threshold is kept.
                if (timeSinceHeartbeat > staleThresholdMs) {
                    Log.d("MainTabActivity", "⚠️ Stale broadcast detected in room $roomId (heartbeat ${timeSinceHeartbeat}ms old), clearing")

                    // Clear the stale broadcast via updateChildren
                    database.child("prayerRooms/$roomId/currentBroadcast").updateChildren(
                        mapOf(
                            "isActive" to false,
                            "broadcasterId" to "",
                            "broadcastId" to "",
                            "chunkIndex" to 0,
                            "latestChunkData" to "",
                            "chunkTimestamp" to 0L
                        )
                    ).addOnSuccessListener(StaleBroadcastClearedCallback(roomId))

                    // Also clear WebRTC state
                    database.child("prayerRooms/$roomId/webrtc/isActive").setValue(false)
                    // These two writes have no success listener, so only the currentBroadcast
                    // clear is logged.
                    database.child("prayerRooms/$roomId/webrtc/listeners").removeValue()

                    // If this is the stale room we're tracking locally, clear it right away
                    if (BroadcastFragment.activeBroadcastRoomId == roomId) {
                        // Reset here right away rather than in the success callback, so it happens
                        // even if the remote clear later fails.
                        BroadcastFragment.activeBroadcastRoomId = ""
                        Log.d("MainTabActivity", "✅ Cleared local activeBroadcastRoomId (stale cleanup)")
                    }
                }
            }
        }
    }
}
