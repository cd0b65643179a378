package com.example.toa

import android.location.Location
import android.widget.Toast
import com.google.firebase.database.DataSnapshot

// Per-room broadcast range check, run on the room's config snapshot.
// If the user may receive the room and is within its broadcast radius,
// shows a Toast and either auto-plays the audio stream or announces the
// broadcast; otherwise only logs the result.
internal class BroadcastInRangeHandler(
    private val myUid: String?,
    private val roomId: String,
    private val logger: AppLogger,
    private val roomName: String,
    private val lastLoc: Location,
    private val activity: MainTabActivity,
    private val broadcastSnap: DataSnapshot
) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        // Any exception, including one from the access check or the distance calculation, is
        // logged and shown as a Toast instead of propagating.
        try {
            // Skip rooms this user may not receive before reading anything else.
            if (!RoomAccess.canReceive(snap, myUid.orEmpty())) {
                android.util.Log.d("[BROADCAST]", "⏭️ SKIP: not a member of members-only room $roomId")
                return
            }

            // Get broadcast location and radius from room config
            val broadcastLat = snap.child("latitude").getValue(Double::class.java) ?: 0.0
            // Missing coordinates default to 0.0, so the distance is then measured to (0, 0).
            val broadcastLng = snap.child("longitude").getValue(Double::class.java) ?: 0.0
            // The radius defaults to 500 m when unset; it is stored as whole meters and widened to
            // Float for the comparison.
            val broadcastRadiusMeters = (snap.child("broadcastRadius").getValue(Long::class.java) ?: 500L).toFloat()

            android.util.Log.d("[BROADCAST]", "Room location: ($broadcastLat, $broadcastLng), Broadcast radius: ${broadcastRadiusMeters.toInt()}m")
            logger.d("[BROADCAST]", "Room '$roomName' location: ($broadcastLat, $broadcastLng), radius: ${broadcastRadiusMeters.toInt()}m")

            // Calculate distance from user to broadcast origin
            val distance = FloatArray(1)
            // Writes the distance in meters into distance[0].
            Location.distanceBetween(lastLoc.latitude, lastLoc.longitude, broadcastLat, broadcastLng, distance)
            // Truncated toward zero, so 500.9 m becomes 500 and counts as in range for a 500 m
            // radius.
            val distanceMeters = distance[0].toInt()

            android.util.Log.d("[BROADCAST]", "Distance to $roomId: ${distanceMeters}m")
            logger.d("[BROADCAST]", "Distance to '$roomName': ${distanceMeters}m")

            // Only show if user is within broadcast radius
            if (distanceMeters <= broadcastRadiusMeters) {
                android.util.Log.d("[BROADCAST]", "✅ IN RANGE: ${distanceMeters}m <= ${broadcastRadiusMeters.toInt()}m")
                android.util.Log.d("[BROADCAST]", "📢 NOTIFYING USER: $roomName")
                logger.i("[BROADCAST]", "✅ IN RANGE: $roomName (${distanceMeters}m <= ${broadcastRadiusMeters.toInt()}m)")

                // Show toast (user sees broadcast detected)
                Toast.makeText(activity, "📢 Broadcast detected: $roomName (${distanceMeters}m away)", Toast.LENGTH_SHORT).show()

                // AUTO-PLAY LOGIC: Only auto-play if enabled and not already listening to another room
                if (!activity.listenerManager.isCurrentlyListening() && SettingsFragment.isAutoplayEnabled(activity)) {
                    // A missing timestamp is passed on as 0.
                    val broadcastTimestamp = broadcastSnap.child("timestamp").getValue(Long::class.java) ?: 0L
                    android.util.Log.d("[BROADCAST]", "🔊 AUTO-PLAY ENABLED - Starting AudioStreamService")
                    logger.i("[BROADCAST]", "🔊 AUTO-PLAY: Starting audio stream for $roomName")

                    activity.runOnUiThread {
                        // Check whether playback will begin right away
                        val immediate = activity.autoStartPlaysImmediately(roomId, broadcastTimestamp)
                        // Launch audio stream service
                        AudioStreamService.autoStartListening(activity, roomId, roomName, broadcastTimestamp)
                        // Show UI
                        if (immediate) {
                            // The bar is shown only when playback begins immediately.
                            activity.showGlobalListeningBar("Listening: $roomName …")
                        }
                    }
                } else {
                    // Auto-play disabled or already listening: Show visual notification only
                    SilentZone.announce(activity, snap, lastLoc.latitude, lastLoc.longitude, roomId, roomName)
                    // This branch covers both autoplay being off and already listening to another
                    // room.
                    logger.i("[BROADCAST]", "📬 Notification sent to user")
                    android.util.Log.d("[BROADCAST]", "ℹ️ Auto-play disabled or already listening")
                    logger.d("[BROADCAST]", "ℹ️ Auto-play disabled or already listening to another room")
                }
            } else {
                android.util.Log.d("[BROADCAST]", "❌ OUT OF RANGE: ${distanceMeters}m > ${broadcastRadiusMeters.toInt()}m - User too far away")
                logger.d("[BROADCAST]", "❌ OUT OF RANGE: $roomName (${distanceMeters}m > ${broadcastRadiusMeters.toInt()}m)")
            }
        } catch (e: Exception) {
            android.util.Log.e("[BROADCAST]", "❌ Error processing broadcast $roomId: ${e.message}", e)
            logger.e("[BROADCAST]", "❌ Error processing broadcast $roomId: ${e.message}")
            Toast.makeText(activity, "❌ Error processing broadcast: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }
}
