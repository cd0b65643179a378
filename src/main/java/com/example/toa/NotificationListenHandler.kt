package com.example.toa

import com.google.firebase.database.DataSnapshot

/**
 * Handles the broadcaster id read after a prayer-room notification is
 * tapped. If the current user is the broadcaster, listening is refused
 * and a Toast explains why; otherwise listening starts, the global
 * listening bar is shown and the rooms tab is selected.
 */
internal class NotificationListenHandler(
    private val myUid: String,
    private val activity: MainTabActivity,
    private val roomId: String,
    private val roomName: String
) : (DataSnapshot) -> Unit {
    override fun invoke(snapshot: DataSnapshot) {
        // A missing broadcaster id becomes empty and never equals a non-empty myUid, so listening
        // proceeds.
        val broadcasterUid = snapshot.getValue(String::class.java) ?: ""
        // Safety check: Don't auto-listen if broadcaster is current user
        if (myUid.isNotEmpty() && broadcasterUid == myUid) {
            // An empty myUid skips the check entirely, because an empty broadcaster id would
            // otherwise match it.
            android.util.Log.w("MainTabActivity", "⚠️ Notification blocked: Cannot listen to own broadcast")
            android.widget.Toast.makeText(activity, "You are broadcasting to this room", android.widget.Toast.LENGTH_SHORT).show()
            return
        }
        AudioStreamService.startListening(activity, roomId, roomName)
        activity.showGlobalListeningBar("🔊 Listening: $roomName …")
        // The tab switches only after the service starts and the bar is shown.
        activity.bottomNav.selectedItemId = R.id.nav_rooms
    }
}
