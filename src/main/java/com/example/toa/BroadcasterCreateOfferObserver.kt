/*
 * First step of the broadcaster's handshake with one listener. The created offer is applied as the
 * local description, and BroadcasterSetLocalDescriptionObserver continues the exchange from there.
 */
package com.example.toa

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class BroadcasterCreateOfferObserver(
    private val pc: PeerConnection,
    private val manager: LiveBroadcastManager,
    private val roomId: String,
    private val targetId: String
) : SdpObserver {
    override fun onCreateSuccess(sdp: SessionDescription) {
        pc.setLocalDescription(
            BroadcasterSetLocalDescriptionObserver(manager, pc, roomId, targetId, sdp), 
            sdp
        )
    }
    override fun onCreateFailure(e: String) {
        // Tears down the peer kept for this room and target id, because no offer will ever reach
        // that listener.
        Log.e("LiveBroadcastManager", "createOffer failed for $targetId: $e")
        manager.cleanupBroadcasterPeer(roomId, targetId)
    }
    override fun onSetSuccess() {}
    override fun onSetFailure(e: String) {}
}
