/*
 * Logs that a stale room's heartbeat was cleared, without updating any shared success counter.
 */
package com.example.toa

import android.util.Log

internal object StaleRoomHeartbeatCleared : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Log.d("StaleCleanupSystem", "    ✓ Cleared heartbeat")
    }
}
