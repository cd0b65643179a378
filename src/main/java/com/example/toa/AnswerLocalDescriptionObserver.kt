/*
 * Runs on the listener side once its answer SDP is the local description. It publishes the answer
 * to this listener's node in the room and starts watching the broadcaster's ICE candidates. It
 * also arms a 20-second watchdog that only changes the status text if ICE is still not connected.
 */
package com.example.toa

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class AnswerLocalDescriptionObserver(
    private val manager: LiveBroadcastManager,
    private val roomId: String,
    private val answerSdp: SessionDescription,
    private val pc: PeerConnection
) : SdpObserver {
    override fun onSetSuccess() {
        Log.d("[WebRTC]", "✓ Answer SDP set locally")
        // The answer is stored under this listener's own id so the broadcaster can find it there;
        // AnswerWrittenHandler sets the status flag only after this write succeeds.
        manager.database.child("prayerRooms/$roomId/webrtc/listeners/${manager.listenerId}/answer")
            .setValue(mapOf("sdp" to answerSdp.description, "type" to "answer"))
            .addOnSuccessListener(AnswerWrittenHandler(manager, roomId))
            .addOnFailureListener { Log.e("[WebRTC]", "❌ CRITICAL: Failed to send answer to Firebase: ${it.message}") }
        manager.watchForBroadcasterCandidates(roomId, pc)
        manager.mainHandler.post { manager.emitListenStatus("Exchanging connection info…") }
        // The earlier watchdog is removed first, so at most one timeout stays pending at a time.
        manager.connectionTimeoutRunnable?.let { manager.mainHandler.removeCallbacks(it) }
        manager.connectionTimeoutRunnable = Runnable {
            if (manager.isListeningState && manager.listenRoomId == roomId && manager.listenerPeerConnection != null) {
                val curIce = manager.listenerPeerConnection?.iceConnectionState()
                Log.w("[WebRTC]", "⏱️ ICE connection still not established after 20s — state=$curIce")
                manager.mainHandler.post { manager.emitListenStatus("⏳ Waiting for connection (poor network?)…") }
            }
        }
        manager.mainHandler.postDelayed(manager.connectionTimeoutRunnable!!, 20000)
    }
    override fun onSetFailure(e: String) { 
        Log.e("LiveBroadcastManager", "setLocalDesc(ans): $e")
    }
    override fun onCreateSuccess(s: SessionDescription) {}
    override fun onCreateFailure(e: String) {}
}
