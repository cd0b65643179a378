/*
 * Claims a room's broadcaster slot with a Firebase transaction on the node it runs against, then
 * applies the outcome. doTransaction writes this broadcaster's id unless a different id holds the
 * slot and the caller reported its heartbeat as fresh. onComplete, on commit, marks the room
 * active, stamps the start time, clears listener entries and hands off to the manager. Otherwise
 * it undoes the manager's broadcasting state and reports a message.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.MutableData
import com.google.firebase.database.Transaction

/**
 * Atomic broadcaster lock transaction handler.
 * Prevents concurrent broadcasters by using Firebase transactions.
 */
class BroadcastClaimTransaction(
    private val broadcasterId: String,
    private val heartbeatStale: Boolean,
    private val roomId: String,
    private val manager: LiveBroadcastManager
) : Transaction.Handler {

    override fun doTransaction(mutableData: MutableData): Transaction.Result {
        val currentBroadcaster = mutableData.getValue(String::class.java)
        // heartbeatStale is fixed when the handler is built, so retries reuse it. Example: another
        // id is held and heartbeatStale is false, so the claim aborts. The same id, an empty node
        // or a stale heartbeat all lead to an overwrite with broadcasterId.
        return if (currentBroadcaster != null && currentBroadcaster != broadcasterId && !heartbeatStale) {
            Log.w("LiveBroadcastManager", "Room $roomId already claimed by $currentBroadcaster (heartbeat fresh)")
            Transaction.abort()
        } else {
            mutableData.setValue(broadcasterId)
            Transaction.success(mutableData)
        }
    }

    override fun onComplete(error: DatabaseError?, committed: Boolean, snapshot: DataSnapshot?) {
        if (committed) {
            manager.database
                .child("prayerRooms/$roomId/webrtc/isActive")
                .setValue(true)
                .addOnFailureListener { e ->
                    Log.e("LiveBroadcastManager", "Failed to set isActive: ${e.message}")
                }
            manager.database
                .child("prayerRooms/$roomId/webrtc/broadcasterStartTime")
                .setValue(System.currentTimeMillis())
                .addOnFailureListener { e ->
                    Log.w("LiveBroadcastManager", "Failed to set startTime: ${e.message}")
                }
            // Any listener entries already present are removed, so the claimed room starts with
            // none.
            manager.database
                .child("prayerRooms/$roomId/webrtc/listeners")
                .removeValue()
                .addOnFailureListener { e ->
                    Log.w("LiveBroadcastManager", "Failed to clear listeners: ${e.message}")
                }
            // The manager continues right after these writes are started; it does not wait for
            // them to finish, and their failures are only logged.
            manager.onClaimSucceeded(roomId, broadcasterId)
        } else {
            // State is rolled back only if the manager is still broadcasting this same room, so a
            // session for another room is left alone.
            if (manager.isBroadcasting && manager.broadcastRoomId == roomId) {
                manager.isBroadcasting = false
                manager.broadcastRoomId = ""
                // The audio made before the claim is released, because this session never goes live.
                manager.localAudioTrack?.dispose(); manager.localAudioTrack = null
                manager.localAudioSource?.dispose(); manager.localAudioSource = null
            }
            // A null error without a commit means the transaction aborted, so the message says
            // another broadcaster holds the room.
            val userMsg = if (error != null) "❌ Cannot start broadcast: ${error.message}"
                else "❌ Another broadcaster is already active in this room"
            Log.w("LiveBroadcastManager", "Failed to claim room $roomId — error=${error?.message} committed=$committed")
            manager.onBroadcastStatus?.invoke(userMsg)
        }
    }
}
