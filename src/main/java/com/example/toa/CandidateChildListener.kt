/*
 * Feeds ICE candidates that appear as children of a database node into a WebRTC peer connection.
 * Each new child is read as sdp, sdpMid and sdpMLineIndex and passed to addIceCandidate. Changes,
 * removals, moves and cancellation only log, using the broadcast manager's tag.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import org.webrtc.IceCandidate
import org.webrtc.PeerConnection

internal class CandidateChildListener(private val pc: PeerConnection) : ChildEventListener {
    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        try {
            val cand = snapshot.child("sdp").getValue(String::class.java) ?: return
            val sdpMid = snapshot.child("sdpMid").getValue(String::class.java) ?: "0"
            val sdpMLineIndex = snapshot.child("sdpMLineIndex").getValue(Long::class.java)?.toInt() ?: 0
            pc.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, cand))
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "Error in watchForListenerCandidates.onChildAdded: ${e.message}", e)
        }
    }
    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onChildRemoved(snapshot: DataSnapshot) {}
    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onCancelled(error: DatabaseError) {
        try { Log.e("LiveBroadcastManager", "watchForListenerCandidates cancelled: ${error.message}") } catch (ex: Exception) { Log.e("LiveBroadcastManager", "Error in watchForListenerCandidates.onCancelled: ${ex.message}", ex) }
    }
}
