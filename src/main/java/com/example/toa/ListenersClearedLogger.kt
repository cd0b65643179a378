package com.example.toa

/**
 * Firebase write logger: Tracks listeners node clearance.
 */
internal class ListenersClearedLogger(private val appLogger: AppLogger) : (Void?) -> Unit {
    /**
     * Write success handler. It only logs and ignores its argument.
     */
    override fun invoke(void: Void?) {
        appLogger.d("LiveBroadcastManager", "✓ Firebase: listeners node cleared")
    }
}
