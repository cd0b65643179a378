/*
 * Runs after the listener's waiting node has been written and only logs. It logs the success and
 * the node path built from the room id and the manager's listenerId.
 */
package com.example.toa

/**
 * Listener registration completed successfully.
 * Confirms 'waiting' status node written to Firebase.
 */
internal class ListenerWriteSuccessCallback(
    private val roomId: String,
    private val manager: LiveBroadcastManager
) : (Void?) -> Unit {
    override fun invoke(void: Void?) {
        android.util.Log.d("[WebRTC]", "✅ Listener 'waiting' node written successfully to Firebase")
        android.util.Log.e("LISTENER_TRACE", "🟢 STEP 2: Firebase write SUCCESS - listener node created")
        // listenerId is read from the manager when this runs, not when the callback was built.
        android.util.Log.d("[WebRTC]", "   Node path: prayerRooms/$roomId/webrtc/listeners/${manager.listenerId}")
        android.util.Log.d("[WebRTC]", "   Broadcaster should detect this within next snapshot refresh (typically <1s)")
    }
}
