/*
 * Continues the broadcaster's handshake once the offer is the local description. It caps the audio
 * bitrate from the quality setting, writes the offer to the target listener's node, and then
 * watches that listener's answer and ICE candidates. If setting the description fails, that
 * listener's peer is cleaned up instead.
 */
package com.example.toa

import android.util.Log
import org.webrtc.PeerConnection
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

class BroadcasterSetLocalDescriptionObserver(
    private val manager: LiveBroadcastManager,
    private val pc: PeerConnection,
    private val roomId: String,
    private val targetId: String,
    private val sdp: SessionDescription
) : SdpObserver {
    override fun onSetSuccess() {
        val quality = SettingsFragment.getAudioQuality(manager.context)
        // Any value other than low or high falls back to the middle rate. For example, "high"
        // gives 96000 bps, while an unknown string gives 64000.
        val bitrate = when (quality) {
            "low"  -> 32000
            "high" -> 96000
            else   -> 64000
        }
        val sender = pc.senders.firstOrNull { it.track()?.kind() == "audio" }
        sender?.let { s ->
            val params = s.parameters
            if (params != null) {
                params.encodings.forEach { it.maxBitrateBps = bitrate }
                // The edited parameters must be written back to the sender; changing the encodings
                // alone does not reach it.
                s.parameters = params
            }
        }
        manager.database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/offer")
            .setValue(mapOf("sdp" to sdp.description, "type" to "offer"))
            .addOnSuccessListener(ListenerOfferWrittenHandler(targetId, roomId, manager))
            .addOnFailureListener {
                Log.e("LiveBroadcastManager", "❌ CRITICAL: Failed to write offer for $targetId in room $roomId: ${it.message}", it)
                Log.e("LiveBroadcastManager", "Listener will timeout waiting for offer. Check Firebase write permissions and network connectivity.")
            }
        manager.watchForAnswer(roomId, targetId, pc)
        manager.watchForListenerCandidates(roomId, targetId, pc)
    }
    override fun onSetFailure(e: String) {
        Log.e("LiveBroadcastManager", "setLocalDesc failed for $targetId: $e")
        manager.cleanupBroadcasterPeer(roomId, targetId)
    }
    override fun onCreateSuccess(s: SessionDescription) {}
    override fun onCreateFailure(e: String) {}
}
