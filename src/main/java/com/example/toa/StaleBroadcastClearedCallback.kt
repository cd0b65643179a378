package com.example.toa

import android.util.Log

/**
 * Per-room callback fired once a stale `currentBroadcast` node has been
 * force-cleared. Logs which room was cleaned.
 */
internal class StaleBroadcastClearedCallback(
    private val roomId: String
) : (Void?) -> Unit {
    /**
     * Runs only after updateChildren succeeds, so a failed clear logs nothing here.
     */
    override fun invoke(void: Void?) {
        Log.d("MainTabActivity", "✅ Force-cleared stale broadcast in room: $roomId")
    }
}
