package com.example.toa

/**
 * Firebase write logger: Tracks currentBroadcast node updates.
 */
internal class CurrentBroadcastUpdatedLogger(private val appLogger: AppLogger) : (Void?) -> Unit {
    /**
     * Write success handler. It only logs and ignores its argument.
     */
    override fun invoke(void: Void?) {
        appLogger.d("LiveBroadcastManager", "✓ Firebase: currentBroadcast updated")
    }
}
