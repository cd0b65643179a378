/*
 * Listener side: when the answer SDP is created, it is applied locally through
 * AnswerLocalDescriptionObserver, which then publishes it. If creation fails, the listener peer
 * connection is closed and cleared, and the offer watch restarts after two seconds.
 */
package com.example.toa

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class CreateAnswerObserver(
    private val pc: PeerConnection,
    private val manager: LiveBroadcastManager,
    private val roomId: String
) : SdpObserver {
    override fun onCreateSuccess(answerSdp: SessionDescription) {
        try {
            pc.setLocalDescription(
                AnswerLocalDescriptionObserver(manager, roomId, answerSdp, pc), 
                answerSdp
            )
        } catch (e: Exception) {
            // The exception is only logged here; no retry happens on this path.
            Log.e("LiveBroadcastManager", "Error in onCreateSuccess(answer): ${e.message}")
        }
    }
    override fun onCreateFailure(e: String) {
        Log.e("LiveBroadcastManager", "createAnswer failed: $e")
        try {
            // Clean up and retry
            manager.listenerPeerConnection?.close()
            manager.listenerPeerConnection = null
            // Retry after a moment
            manager.mainHandler.postDelayed({
                // The retry runs only if the user is still listening to the same room, so leaving
                // or switching rooms during the two-second delay cancels it.
                if (manager.isListeningState && manager.listenRoomId == roomId) {
                    Log.d("LiveBroadcastManager", "Retrying after createAnswer failure")
                    manager.watchForOffer(roomId)
                }
            }, 2000)
        } catch (ex: Exception) {
            Log.e("LiveBroadcastManager", "Error in createAnswer failure handler: ${ex.message}")
        }
    }
    override fun onSetSuccess() {}
    override fun onSetFailure(e: String) {}
}
