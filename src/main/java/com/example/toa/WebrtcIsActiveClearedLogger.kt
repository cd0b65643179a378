package com.example.toa

/**
 * Firebase write logger: Tracks webrtc/isActive node cleanup.
 */
internal class WebrtcIsActiveClearedLogger(private val appLogger: AppLogger) : (Void?) -> Unit {
    /**
     * Write success handler. It only logs and ignores its argument.
     */
    override fun invoke(void: Void?) {
        appLogger.d("LiveBroadcastManager", "✓ Firebase: webrtc/isActive cleared for next broadcast")
    }
}
