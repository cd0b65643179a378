package com.example.toa

/**
 * Firebase write logger: Tracks isActive flag update.
 */
internal class IsActiveFalseLogger(private val appLogger: AppLogger) : (Void?) -> Unit {
    /**
     * Write success handler. It only logs and ignores its argument.
     */
    override fun invoke(void: Void?) {
        appLogger.d("LiveBroadcastManager", "✓ Firebase: isActive set to false")
    }
}
