/*
 * Reacts to each change in the set of active broadcasts by comparing the device's last known
 * location with each broadcast's room coordinates, then auto-joining, notifying or ignoring that
 * room. onDataChange first checks the location setting, then asks the activity's fused location
 * client for the last fix, and only in that asynchronous success callback walks the snapshot's
 * children. Each broadcast skips the user's own broadcasts and the room already being listened to,
 * then reads its room record and branches on distance. The activity's listenerManager,
 * notificationService and fusedLocationClient hold the state this class acts on, and onCancelled
 * only reports the error.
 */
package com.example.toa

import android.location.Location
import android.util.Log
import android.widget.Toast
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Implements Firebase's ValueEventListener, so onDataChange receives the whole current data at the
 * watched location on every change, and onCancelled runs when the subscription is ended.
 */
class ActiveBroadcastListener(
    private val logger: AppLogger,
    private val activity: MainTabActivity
) : ValueEventListener {

    /**
     * Children are keyed by room ID; each is read for broadcasterId and an optional roomName.
     */
    override fun onDataChange(snapshot: DataSnapshot) {
        Log.d("[BROADCAST]", "━━━━ onDataChange fired ━━━━ ${snapshot.childrenCount} active broadcasts detected")
        logger.d("[BROADCAST]", "🔍 Checking ${snapshot.childrenCount} active broadcasts")

        // Check user preference before proximity scanning
        if (!SettingsFragment.isLocationEnabled(activity)) {
            Log.d("[BROADCAST]", "Location Tracking is off — skipping proximity auto-connect")
            return
        }

        // The location request is asynchronous, so this method returns before any broadcast is
        // examined; all later steps run in the success callback, which keeps this snapshot.
        activity.fusedLocationClient
            .lastLocation
            .addOnSuccessListener { lastLoc ->
                if (lastLoc == null) {
                    // lastLocation is null when no fix is cached; then no broadcast is checked for
                    // this change and the user only sees a toast.
                    Log.w("[BROADCAST]", "❌ NO LOCATION AVAILABLE - Cannot check geofence")
                    logger.w("[BROADCAST]", "❌ NO LOCATION - Cannot check geofence for broadcasts")
                    Toast.makeText(
                        activity,
                        "❌ Location not available - cannot detect broadcasts",
                        Toast.LENGTH_SHORT
                    ).show()
                    return@addOnSuccessListener
                }

                Log.d("[BROADCAST]", "✓ Location obtained: ${lastLoc.latitude}, ${lastLoc.longitude}")
                logger.d("[BROADCAST]", "✓ User location: (${lastLoc.latitude}, ${lastLoc.longitude})")

                // Each child is handled on its own; return@forEach only moves on to the next
                // broadcast, and a child without a key is ignored.
                snapshot.children.forEach { broadcastSnap ->
                    val roomId = broadcastSnap.key ?: return@forEach
                    // A missing broadcasterId becomes empty, and roomName falls back to the room
                    // ID so logs, toasts and notifications always have a label.
                    val broadcasterId = broadcastSnap.child("broadcasterId").getValue(String::class.java) ?: ""
                    val roomName = broadcastSnap.child("roomName").getValue(String::class.java) ?: roomId

                    Log.d("[BROADCAST]", "Processing broadcast: $roomId from broadcaster $broadcasterId")
                    logger.d("[BROADCAST]", "Processing broadcast in room: $roomName (ID: $roomId)")

                    // When no user is signed in this is empty, and both self-checks below are
                    // skipped, leaving every room eligible.
                    val myUid = Firebase.auth.currentUser?.uid ?: ""

                    // Step 1: Not self-broadcast
                    if (myUid.isNotEmpty() && broadcasterId == myUid) {
                        Log.d("[BROADCAST]", "⏭️ SKIP: This device is broadcasting (prevent self-listen)")
                        logger.i("[BROADCAST]", "⏭️ SKIP: This device is broadcasting $roomId (myself)")
                        return@forEach
                    }

                    // Step 2: Not already listening
                    if (activity.listenerManager.currentListenRoomId() == roomId && activity.listenerManager.isCurrentlyListening()) {
                        Log.d("[BROADCAST]", "⏭️ SKIP: Already listening to this room")
                        logger.i("[BROADCAST]", "⏭️ SKIP: Already listening to $roomId")
                        return@forEach
                    }

                    // One read per remaining broadcast; the reads run concurrently, their
                    // callbacks finish in any order, and each acts only on its own room.
                    Firebase.database.reference.child("prayerRooms/$roomId")
                        .get()
                        .addOnSuccessListener { roomSnap: DataSnapshot ->
                            // Skip rooms created by this user
                            if (myUid.isNotEmpty()) {
                                // A second self-check on the room record: a user who created the
                                // room is skipped even when the broadcast entry names another
                                // broadcaster.
                                val creatorId = roomSnap.child("createdBy").getValue(String::class.java) ?: ""
                                if (creatorId == myUid) {
                                    Log.d("[BROADCAST]", "⏭️ SKIP: This device is broadcasting (creator is broadcasting)")
                                    logger.i("[BROADCAST]", "⏭️ SKIP: This device is broadcasting $roomId")
                                    return@addOnSuccessListener
                                }
                            }

                            // Step 3: Distance check
                            val lat = roomSnap.child("coordinates/latitude").getValue(Double::class.java) ?: return@addOnSuccessListener
                            val lng = roomSnap.child("coordinates/longitude").getValue(Double::class.java) ?: return@addOnSuccessListener

                            val roomLoc = Location("").apply { latitude = lat; longitude = lng }
                            // distanceTo gives meters as a Float.
                            val distance = lastLoc.distanceTo(roomLoc)

                            // Bands: under 300 m connects, 300 m up to under 500 m notifies, 500 m
                            // or more only logs. For example 299.9 m connects, 300 m notifies and
                            // 500 m is out of range.
                            if (distance < 300f) {
                                // At center: auto-connect
                                logger.i("[BROADCAST]", "✅ AT CENTER: Auto-connecting to $roomId (${distance.toInt()}m)")
                                // The step-2 check compared only this room, so this also runs
                                // while the manager is listening to a different room; what happens
                                // then is up to startListening.
                                activity.listenerManager.startListening(roomId, roomName)
                                Toast.makeText(
                                    activity,
                                    "🔊 At center ($roomName) - Connecting to broadcast...",
                                    Toast.LENGTH_SHORT
                                ).show()
                            } else if (distance < 500f) {
                                // Step 4: In notification zone (300-500m) - show notification
                                logger.i("[BROADCAST]", "📣 IN ZONE: Showing notification for $roomId (${distance.toInt()}m away)")
                                // The measured distance is passed along with the room and
                                // broadcaster IDs.
                                activity.notificationService.showPrayerSessionNotification(
                                    roomName,
                                    roomId,
                                    broadcasterId,
                                    distance
                                )
                            } else {
                                // Step 5: Out of range (>500m)
                                logger.d("[BROADCAST]", "⏭️ OUT OF RANGE: Distance=${distance.toInt()}m (>500m zone)")
                            }
                        }
                        .addOnFailureListener { e ->
                            Log.e("[BROADCAST]", "❌ CRITICAL: Failed to fetch prayerRooms/$roomId: ${e.message}", e)
                            // A failed room read affects only this broadcast; the other reads
                            // continue.
                            logger.e("[BROADCAST]", "❌ CRITICAL: Failed to fetch room data: ${e.message}")
                            Log.e("[BROADCAST]", "This prevents distance check - check Firebase permissions and network")
                            Toast.makeText(
                                activity,
                                "❌ Failed to fetch room data: ${e.message}",
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                }
            }
            .addOnFailureListener { e ->
                Log.e("[BROADCAST]", "❌ CRITICAL: Failed to get location for broadcast check: ${e.message}", e)
                // Here the location request itself failed, so no broadcast is checked for this
                // change.
                logger.e("[BROADCAST]", "❌ CRITICAL: Failed to get location: ${e.message}")
                Log.e("[BROADCAST]", "Location fetch failed - check location permissions and GPS connectivity")
                Toast.makeText(
                    activity,
                    "❌ Location error: ${e.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
    }

    /**
     * After cancellation Firebase delivers no further onDataChange calls to this listener, so
     * detection stops until a listener is attached again.
     */
    override fun onCancelled(error: DatabaseError) {
        Log.e("[BROADCAST]", "❌ CRITICAL: activeBroadcasts listener cancelled: ${error.message}", error.toException())
        logger.e("[BROADCAST]", "❌ CRITICAL: Broadcast listener cancelled: ${error.message}")
        Log.e("[BROADCAST]", "App can no longer detect broadcasts - check Firebase connection")
        Toast.makeText(
            activity,
            "❌ Broadcast listener error: ${error.message}",
            Toast.LENGTH_SHORT
        ).show()
    }
}
