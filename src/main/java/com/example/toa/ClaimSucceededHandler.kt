/*
 * Success callback that only logs that the room's broadcast was announced under activeBroadcasts.
 */
package com.example.toa

import android.util.Log

class ClaimSucceededHandler(private val roomId: String) : (Void?) -> Unit {
    override fun invoke(void: Void?) {
        Log.d("LiveBroadcastManager", "✓ Broadcast announced to activeBroadcasts/$roomId — listeners can now discover it")
    }
}
