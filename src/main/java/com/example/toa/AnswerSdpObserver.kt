/*
 * Handles the result of setting a listener's answer as the broadcaster's remote description. On
 * success it records answer_received in that listener's status node for the room. On failure it
 * asks the manager to remove that listener's peer.
 */
package com.example.toa

import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * SdpObserver for applying the listener's answer on the broadcaster peer.
 */
class AnswerSdpObserver(
    private val targetId: String,
    private val manager: LiveBroadcastManager,
    private val roomId: String
) : SdpObserver {
    /**
     * Only the set callbacks do anything here; the create callbacks are left empty.
     */
    override fun onCreateSuccess(desc: SessionDescription) {}
    override fun onCreateFailure(e: String) {}
    override fun onSetSuccess() {
        android.util.Log.d("LiveBroadcastManager", "✅ Answer remote description set successfully for $targetId")
        manager.database
            .child("prayerRooms/$roomId/webrtc/listeners/$targetId/status")
            .setValue("answer_received")
    }
    override fun onSetFailure(e: String) {
        android.util.Log.e("LiveBroadcastManager", "❌ Failed to set answer remote description for $targetId: $e")
        // This is called with the same roomId and targetId that the success path uses to build the
        // status path.
        manager.cleanupBroadcasterPeer(roomId, targetId)
    }
}
