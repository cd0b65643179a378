/*
 * Watches a room's isActive value from the listener side. A true value records in the manager that
 * the broadcast has gone live. A later false value, seen while the manager still listens to this
 * same room, schedules an end-of-broadcast notice one second later through the manager's status,
 * service and stop callbacks.
 */
package com.example.toa

import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener

/**
 * Broadcaster monitor for 'isActive' state changes.
 * When isActive turns false after the broadcast was confirmed active,
 * listeners are told that the broadcast ended.
 */
class BroadcastActiveListener(
    private val roomId: String,
    private val manager: LiveBroadcastManager
) : ValueEventListener {
    override fun onDataChange(snapshot: DataSnapshot) {
        try {
            // A missing or null value counts as false.
            val isActive = snapshot.getValue(Boolean::class.java) ?: false
            android.util.Log.d("[WebRTC]", "🔄 isActive changed: $isActive for room $roomId")
            if (isActive) {
                manager.broadcastConfirmedActive = true
                android.util.Log.d("[WebRTC]", "✓ Broadcast confirmed ACTIVE in Firebase")
            } else {
                // A false value is ignored until a true value has been seen, so a false read
                // before the broadcast is confirmed does not end the listening session.
                if (manager.broadcastConfirmedActive &&
                    manager.isListeningState && manager.listenRoomId == roomId) {
                    manager.mainHandler.postDelayed({
                        // This is checked again after the delay, because listening may have
                        // stopped or moved to another room in the meantime; in that case nothing
                        // is emitted.
                        if (manager.isListeningState && manager.listenRoomId == roomId) {
                            android.util.Log.d("[WebRTC]", "📴 Broadcaster marked broadcast as ended")
                            manager.emitListenStatus("📴 Broadcast ended")
                            manager.serviceBroadcastEnded?.invoke()
                            manager.onBroadcastStopped?.invoke()
                        }
                    }, 1000L)
                }
            }
        } catch (e: Exception) {
            // Any exception from reading the value or running the callbacks is logged instead of
            // being thrown into the Firebase callback.
            android.util.Log.e("[WebRTC]", "Error in broadcastActiveListener.onDataChange: ${e.message}", e)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        try {
            android.util.Log.e("[WebRTC]", "❌ broadcastActiveListener cancelled: ${error.message}")
        } catch (e: Exception) {
            android.util.Log.e("[WebRTC]", "Error in broadcastActiveListener.onCancelled: ${e.message}", e)
        }
    }
}
