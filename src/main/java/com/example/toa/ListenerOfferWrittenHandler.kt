/*
 * Success callback for the broadcaster's offer write. It logs the write and sets that listener's
 * status to offer_sent, the step before the listener answers.
 */
package com.example.toa

import android.util.Log

class ListenerOfferWrittenHandler(
    private val targetId: String,
    private val roomId: String,
    private val manager: LiveBroadcastManager
) : (Void?) -> Unit {
    override fun invoke(void: Void?) {
        Log.d("LiveBroadcastManager", "✓ Offer written successfully for listener $targetId in room $roomId")
        manager.database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/status")
            .setValue("offer_sent")
    }
}
