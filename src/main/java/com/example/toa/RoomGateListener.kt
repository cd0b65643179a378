/*
 * A value watcher for one node of a room's access gate. It passes each snapshot to a callback and
 * counts down a counter shared with the other gate watchers. The first delivery or cancellation of
 * each watcher decrements awaiting, and at zero the manager's gate is marked loaded. Later
 * deliveries ask the manager to drop peers the gate no longer admits.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import kotlin.jvm.internal.Ref

/**
 * first belongs to this watcher, while awaiting is shared. Ref.BooleanRef and Ref.IntRef are
 * mutable holders, so four watchers built with one IntRef of 4 set gateLoaded on the fourth first
 * value.
 */
internal class RoomGateListener(
    private val onValue: (DataSnapshot) -> Unit,
    private val first: Ref.BooleanRef,
    private val awaiting: Ref.IntRef,
    private val manager: LiveBroadcastManager,
    private val roomId: String,
    private val path: String
) : ValueEventListener {

    override fun onDataChange(snapshot: DataSnapshot) {
        onValue(snapshot)
        if (first.element) {
            first.element = false
            awaiting.element -= 1
            if (awaiting.element == 0) {
                manager.gateLoaded = true
                Log.d(
                    "LiveBroadcastManager",
                    "Room gate loaded: access=${manager.gateAccess} members=${manager.gateMembers.size}"
                )
            }
        } else {
            // Runs only on later deliveries. A node's first value never triggers a drop here.
            manager.dropPeersNoLongerAllowed(roomId)
        }
    }

    override fun onCancelled(error: DatabaseError) {
        Log.w("LiveBroadcastManager", "Room gate '$path' cancelled: ${error.message}")
        // A cancelled first read still counts down, so one denied node cannot keep the gate
        // unloaded forever.
        if (first.element) {
            first.element = false
            awaiting.element -= 1
            if (awaiting.element == 0) {
                manager.gateLoaded = true
            }
        }
    }
}
