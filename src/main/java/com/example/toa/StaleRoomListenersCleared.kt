package com.example.toa

import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * StaleCleanupSystem per-room callback fired after listeners are cleared.
 * Counts the finished operation and logs the progress.
 */
internal class StaleRoomListenersCleared(
    private val successCount: Ref.IntRef,
    private val totalOps: Ref.IntRef
) : (Void?) -> Unit {
    /**
     * Same shared counter as the other callbacks; the heartbeat clear does not increment it.
     */
    override fun invoke(it: Void?) {
        successCount.element++
        Log.d("StaleCleanupSystem", "    ✓ Cleared listeners (${successCount.element}/${totalOps.element})")
    }
}
