package com.example.toa

/**
 * Firebase write logger: Tracks activeBroadcasts entry removal.
 */
internal class ActiveBroadcastsRemovedLogger(private val appLogger: AppLogger) : (Void?) -> Unit {
    /**
     * Write success handler. It only logs and ignores its argument.
     */
    override fun invoke(void: Void?) {
        appLogger.d("LiveBroadcastManager", "✓ Firebase: activeBroadcasts entry removed")
    }
}
