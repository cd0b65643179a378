/*
 * After the listener's answer write succeeds, this sets that listener's status to answered in the
 * same room node, where the broadcaster can read it.
 */
package com.example.toa

import android.util.Log

class AnswerWrittenHandler(
    private val manager: LiveBroadcastManager,
    private val roomId: String
) : (Void?) -> Unit {
    override fun invoke(void: Void?) {
        Log.d("[WebRTC]", "✓ Answer sent to Firebase - waiting for broadcaster ICE candidates")
        manager.database.child("prayerRooms/$roomId/webrtc/listeners/${manager.listenerId}/status")
            .setValue("answered")
    }
}
