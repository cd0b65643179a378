/*
 * Adds ICE candidates written to a Firebase child list to the given peer connection, one candidate
 * for each added child. Changes, removals and moves are ignored, and errors are only logged.
 */
package com.example.toa

import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import org.webrtc.IceCandidate

/**
 * Child event listener for adding remote ICE candidates from the broadcaster.
 */
class BroadcasterCandidateListener(
    private val pc: org.webrtc.PeerConnection
) : ChildEventListener {
    override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
        try {
            // A child without an sdp string is skipped.
            val candidate = snapshot.child("sdp").getValue(String::class.java) ?: return
            // If a field is missing, the mid falls back to "0" and the line index to 0. The index
            // is read as a Long and narrowed to Int.
            val sdpMid = snapshot.child("sdpMid").getValue(String::class.java) ?: "0"
            val sdpMLineIndex = snapshot.child("sdpMLineIndex").getValue(Long::class.java)?.toInt() ?: 0
            android.util.Log.d("[WebRTC]", "🎯 ICE candidate #$sdpMLineIndex from broadcaster: $sdpMid")
            // IceCandidate takes the mid first, then the line index, then the candidate string.
            pc.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, candidate))
        } catch (e: Exception) {
            android.util.Log.e("LiveBroadcastManager", "Error in watchForBroadcasterCandidates.onChildAdded: ${e.message}", e)
        }
    }
    override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onChildRemoved(snapshot: DataSnapshot) {}
    override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
    override fun onCancelled(error: DatabaseError) {
        try {
            android.util.Log.e("LiveBroadcastManager", "watchForBroadcasterCandidates cancelled: ${error.message}")
        } catch (e: Exception) {
            android.util.Log.e("LiveBroadcastManager", "Error in watchForBroadcasterCandidates.onCancelled: ${e.message}", e)
        }
    }
}
