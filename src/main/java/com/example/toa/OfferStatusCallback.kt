/*
 * Turns a broadcaster-heartbeat snapshot into a listener status message. A missing heartbeat, or
 * one more than 60 s old, reads as offline; a fresher one means the broadcaster stopped answering.
 */
package com.example.toa

import com.google.firebase.database.DataSnapshot

internal class OfferStatusCallback(
    private val manager: LiveBroadcastManager
) : (DataSnapshot) -> Unit {

    override fun invoke(snap: DataSnapshot) {
        val hbMs = snap.getValue(Long::class.java) ?: 0L
        val staleMs = System.currentTimeMillis() - hbMs
        // Example: a heartbeat 70,000 ms old gives "appears offline". One 30,000 ms old gives "not
        // responding after 4 attempts" while offerMaxRetries is 3.
        val msg = if (hbMs == 0L || staleMs > LiveBroadcastManager.STALE_BROADCASTER_MS)
            "⚠️ Broadcaster appears offline"
        else
            "❌ Broadcaster not responding after ${manager.offerMaxRetries + 1} attempts"
        manager.emitListenStatus(msg)
    }
}
