package com.example.toa

import android.util.Log
import kotlin.jvm.internal.Ref

/**
 * StaleCleanupSystem per-room callback fired after webrtc/isActive is
 * cleared. Counts the finished operation and logs the progress.
 */
internal class StaleRoomWebrtcCleared(
    private val successCount: Ref.IntRef,
    private val totalOps: Ref.IntRef
) : (Void?) -> Unit {
    /**
     * Shares successCount with the other clear callbacks; each success adds one toward totalOps.
     */
    override fun invoke(it: Void?) {
        successCount.element++
        Log.d("StaleCleanupSystem", "    ✓ Cleared webrtc/isActive (${successCount.element}/${totalOps.element})")
    }
}
