package com.example.toa

import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * StaleCleanupSystem per-room callback fired after currentBroadcast is
 * cleared. Also clears the local activeBroadcastRoomId if it matches the
 * room that just got cleared.
 */
internal class StaleRoomBroadcastCleared(
    private val successCount: Ref.IntRef,
    private val totalOps: Ref.IntRef,
    private val roomId: String
) : (Void?) -> Unit {
    /**
     * successCount is shared with the sibling callbacks, so the log shows combined progress out of
     * totalOps.
     */
    override fun invoke(it: Void?) {
        successCount.element++
        Log.d("StaleCleanupSystem", "    ✓ Cleared currentBroadcast (${successCount.element}/${totalOps.element})")

        // If this is the room we're tracking locally, clear it right away
        if (BroadcastFragment.activeBroadcastRoomId == roomId) {
            // Reset only while it still points at this room.
            BroadcastFragment.activeBroadcastRoomId = ""
            Log.d("StaleCleanupSystem", "    ✓ Cleared local activeBroadcastRoomId")
        }
    }
}
