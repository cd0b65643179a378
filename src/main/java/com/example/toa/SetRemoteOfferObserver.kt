/*
 * Listener side: after the broadcaster's offer is applied as the remote description, this requests
 * an answer with empty constraints. The result is handed to CreateAnswerObserver.
 */
package com.example.toa

import android.util.Log
import org.webrtc.MediaConstraints
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class SetRemoteOfferObserver(
    private val pc: PeerConnection,
    private val manager: LiveBroadcastManager,
    private val roomId: String
) : SdpObserver {
    override fun onSetSuccess() {
        try {
            pc.createAnswer(CreateAnswerObserver(pc, manager, roomId), MediaConstraints())
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "Error in setRemoteDescription.onSetSuccess: ${e.message}")
        }
    }
    override fun onSetFailure(e: String) {
        // This failure is only logged; unlike a failed answer creation, it triggers no cleanup or
        // retry.
        Log.e("LiveBroadcastManager", "setRemoteDesc(offer): $e")
    }
    override fun onCreateSuccess(s: SessionDescription) {}
    override fun onCreateFailure(e: String) {}
}
