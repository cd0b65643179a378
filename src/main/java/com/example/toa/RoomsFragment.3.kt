package com.example.toa

import android.content.Context
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

class RoomsFragment : Fragment() {

    /**
     * Only used for ordering in sortRooms.
     */
    private var favoriteIds: Set<String> = emptySet()

    private val rooms = mutableListOf<PrayerRoom>()
    private lateinit var liveManager: LiveBroadcastManager
    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * An empty string means no room is being listened to; stopListening resets it to this.
     */
    private var activeListenRoomId: String = ""

    private fun lookUpRoomCode(code: String) {
        // Characters that are not allowed in a database key
        if (code.isEmpty() || code.any { it in ".#\$[]/" }) {
            Toast.makeText(requireContext(), "That isn't a valid room code", Toast.LENGTH_SHORT).show()
            return
        }
        // A signed-out user gets an empty uid rather than null.
        val uid = Firebase.auth.currentUser?.uid.orEmpty()
        database.child("prayerRooms/$code").get()
            .addOnSuccessListener { snap ->
                if (!isAdded) return@addOnSuccessListener
                // Read before the exists() check; a missing room or a room with no name falls back
                // to showing the code itself.
                val name = snap.child("name").getValue(String::class.java) ?: code
                when {
                    // The order of these branches matters: existence first, then whether the room
                    // is gated, then membership; only a gated room the user is not in reaches the
                    // request flow.
                    !snap.exists() -> {
                        Toast.makeText(
                            requireContext(),
                            "No room has the code \"$code\"",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    !RoomAccess.isGated(RoomAccess.accessOf(snap)) -> {
                        Toast.makeText(
                            requireContext(),
                            "\"$name\" is open to everyone — no need to join",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    RoomAccess.isMember(snap, uid) -> {
                        Toast.makeText(
                            requireContext(),
                            "You're already a member of \"$name\"",
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                    else -> {
                        // Reuse the join dialog by shaping a PrayerRoom for it.
                        val room = PrayerRoom(
                            id = code, name = name,
                            access = RoomAccess.accessOf(snap)
                        )
                        // Read my request status, then open the request dialog.
                        database.child("roomJoinRequests/$code/$uid/status").get()
                            .addOnSuccessListener { status ->
                                if (!isAdded) return@addOnSuccessListener
                                Log.d(
                                    "RoomsFragment",
                                    "Join request status for $code: ${status.getValue(String::class.java)}"
                                )
                            }
                            .addOnCompleteListener {
                                // This runs whether or not the status read succeeded, so the join
                                // dialog opens even when the read fails; the success listener
                                // above only logs the status.
                                if (isAdded) onRequestJoin(room)
                            }
                    }
                }
            }
            .addOnFailureListener { e ->
                if (isAdded) Toast.makeText(
                    requireContext(),
                    "Could not look up the code: ${e.message}",
                    Toast.LENGTH_LONG
                ).show()
            }
    }

    // Favorites sort to the top, then live rooms, then the nearest.

    private fun sortRooms() {
        // In descending order true sorts before false: favorites first, then active rooms, then
        // ascending distance. A favorite 900 m away comes before a non-favorite active room 10 m
        // away.
        rooms.sortWith(
            compareByDescending<PrayerRoom> { it.id in favoriteIds }
                .thenByDescending { it.isActive }
                .thenBy { it.distanceMeters }
        )
    }

// --- Listening -------------------------------------------------------------

    /**
     * Entry point for the "listen" action. While the user is inside the room's
     * silent zone we warn first — playback there comes out the speaker and
     * everyone nearby hears it. Playback then starts only on explicit
     * confirmation, through [confirmed].
     */
    private fun maybeStartListening(room: PrayerRoom, confirmed: Boolean = false) {
        // The "Listen anyway" button re-enters with confirmed = true, which skips only this
        // warning; the consent check below still runs.
        if (room.isInSilentZone && !confirmed) {
            AlertDialog.Builder(requireContext())
                .setTitle("🔇 You're inside ${room.name}")
                .setMessage(
                    "You're within the room's silent zone (${room.silentRadius} m), " +
                        "where broadcasts don't play automatically. Playing it here " +
                        "through the speaker can cause echo for people around you — " +
                        "earphones recommended."
                )
                .setPositiveButton("Listen anyway") { _, _ -> maybeStartListening(room, true) }
                .setNegativeButton("Cancel", null)
                .show()
            return
        }
        // Consent is asked once; after "I Agree" is stored, later calls go straight to
        // startListeningTo.
        val consentGiven = getPrefs().getBoolean("consent_given", false)
        if (!consentGiven) {
            AlertDialog.Builder(requireContext())
                .setTitle("📢 Recording Consent")
                .setMessage(
                    "By listening to this broadcast you acknowledge that the prayer room " +
                        "may be capturing live audio.\n\nYou consent to receiving this audio stream."
                )
                .setPositiveButton("I Agree") { _, _ ->
                    getPrefs().edit().putBoolean("consent_given", true).apply()
                    startListeningTo(room)
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            startListeningTo(room)
        }
    }

    private fun startListeningTo(room: PrayerRoom) {
        try {
            // Prevent duplicate listeners for the same room
            if (activeListenRoomId == room.id) {
                Log.d("RoomsFragment", "Already listening to ${room.id}, skipping")
                return
            }

            // Check if current room is being broadcasted by BroadcastFragment
            if (BroadcastFragment.activeBroadcastRoomId == room.id) {
                Log.d("RoomsFragment", "Cannot listen to own broadcast in room ${room.id}")
                val mainActivity = activity as? MainTabActivity
                mainActivity?.showGlobalListeningBar("Cannot listen to your own broadcast")
                return
            }

            // Also check if the current user is the one broadcasting
            val currentUserId = Firebase.auth.currentUser?.uid ?: ""
            // The isNotEmpty check keeps a signed-out user from matching an empty broadcaster id.
            if (currentUserId.isNotEmpty() && currentUserId == BroadcastFragment.activeBroadcasterId) {
                Log.d("RoomsFragment", "Current user is broadcasting, cannot listen to own broadcast")
                val mainActivity = activity as? MainTabActivity
                mainActivity?.showGlobalListeningBar("Cannot listen to your own broadcast")
                return
            }

            // Check if room is active (has broadcast)
            if (!room.isActive) {
                // If the fragment has no activity, no bar is shown and only the log line below
                // records the refusal.
                activity?.runOnUiThread {
                    val mainActivity = activity as? MainTabActivity
                    mainActivity?.showGlobalListeningBar(
                        "No active broadcast in this room"
                    )
                }
                Log.d("RoomsFragment", "Room ${room.id} not active")
                return
            }

            // Check if user is within broadcast radius
            if (room.distanceMeters > room.broadcastRadius) {
                // Equal distance counts as in range. At 150.4 m with a 150 m radius the room is
                // out of range, yet "%.0f" shows "150m > 150m".
                activity?.runOnUiThread {
                    val mainActivity = activity as? MainTabActivity
                    mainActivity?.showGlobalListeningBar(
                        "Out of range (${String.format("%.0f", room.distanceMeters)}m > ${room.broadcastRadius}m)"
                    )
                    Toast.makeText(
                        requireContext(),
                        "📍 Too far — ${String.format("%.0f", room.distanceMeters)}m away (limit: ${room.broadcastRadius}m)",
                        Toast.LENGTH_SHORT
                    ).show()
                }
                Log.d("RoomsFragment", "Out of range: ${room.distanceMeters} > ${room.broadcastRadius}")
                // This also stops whatever stream is already playing, even one for a different
                // room.
                stopListening()
                return
            }

            Log.d("RoomsFragment", "Starting listener for room: ${room.id} (${room.name})")

            // Set before startListening so a second call for the same room hits the duplicate
            // check above.
            activeListenRoomId = room.id

            // Both ids are cleared to empty strings again in stopListening.
            getPrefs().edit()
                .putString("lastDiscoveredBroadcastId", room.broadcastId)
                .putString("activeListenRoomId", room.id)
                .apply()

            liveManager.startListening(room.id, room.name)
            // Show "Listening" bar with room name
            val mainActivity = activity as? MainTabActivity
            mainActivity?.showGlobalListeningBar("Listening: ${room.name}")
        } catch (e: Exception) {
            Log.e("RoomsFragment", "Error in startListeningTo: ${e.message}", e)
            activity?.runOnUiThread {
                Toast.makeText(requireContext(), "Error: ${e.message}", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun stopListening() {
        try {
            Log.d("RoomsFragment", "Stopping listener (room: $activeListenRoomId)")
            // Stop the audio stream service
            AudioStreamService.stopListening(requireContext())
            liveManager.stopListening()
            // Cleared after the stream stops so a later start for the same room is not skipped as
            // a duplicate.
            activeListenRoomId = ""
            getPrefs().edit().putString("lastDiscoveredBroadcastId", "").putString("activeListenRoomId", "").apply()
            // Hide the bar
            val mainActivity = activity as? MainTabActivity
            mainActivity?.hideGlobalListeningBar()
        } catch (e: Exception) {
            Log.e("RoomsFragment", "Error stopping listener: ${e.message}", e)
        }
    }

    private fun deleteRoom(room: PrayerRoom) {
        val liveWarning = if (room.isActive) {
            "\n\n⚠️ This room is broadcasting right now. Listeners will be cut off."
        } else {
            ""
        }
        AlertDialog.Builder(requireContext())
            .setTitle("Delete Room?")
            .setMessage(
                "Delete \"${room.name}\"?\n\n" +
                    "The room, its prayer queue and its broadcast history are all " +
                    "removed. This cannot be undone.$liveWarning"
            )
            .setPositiveButton("DELETE") { _, _ -> performRoomDeletion(room) }
            .setNegativeButton("CANCEL", null)
            .show()
    }

    /** The actual removal, run after the user confirms. */
    private fun performRoomDeletion(room: PrayerRoom) {
        // Captured once so the async callbacks below never call requireContext(), which throws
        // once the fragment is detached.
        val ctx = requireContext()

        // A room still announced live under activeBroadcasts/{roomId} has that
        // announcement cleared first; if it can't be cleared, the room is not deleted.
        //
        // Fail CLOSED: if we can't read the node, don't delete.
        val announceRef = database.child("activeBroadcasts/${room.id}")
        announceRef.get().addOnSuccessListener { announcement ->
            if (announcement.exists()) {
                // Clearing the live announcement comes first; refusing to delete
                // is only what happens if it can't be cleared.
                announceRef.removeValue().addOnCompleteListener { cleared ->
                    if (!cleared.isSuccessful) {
                        Toast.makeText(
                            ctx,
                            "\"${room.name}\" is still announced as live and that could " +
                                "not be cleared, so the room was NOT deleted. Stop the " +
                                "broadcast, then try again. (${cleared.exception?.message})",
                            Toast.LENGTH_LONG
                        ).show()
                        return@addOnCompleteListener
                    }
                    // Reached only after the live announcement was removed successfully.
                    removeRoomNode(ctx, room)
                }
                return@addOnSuccessListener
            }
            // No announcement exists, so removal goes ahead directly.
            removeRoomNode(ctx, room)
        }.addOnFailureListener { e ->
            Toast.makeText(
                ctx,
                "Could not check whether \"${room.name}\" is live, so it was NOT " +
                    "deleted: ${e.message}",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /** Removes the room's join requests, then the room itself, whatever the first removal's outcome. */
    private fun removeRoomNode(ctx: Context, room: PrayerRoom) {
        // Join requests go first; the completion listener ignores their outcome, so the room is
        // removed even if this removal fails.
        database.child("roomJoinRequests/${room.id}").removeValue()
            .addOnCompleteListener { removeRoomItself(ctx, room) }
    }

    private fun removeRoomItself(ctx: Context, room: PrayerRoom) {
        database.child("prayerRooms/${room.id}").removeValue()
            .addOnSuccessListener {
                Toast.makeText(ctx, "\"${room.name}\" deleted", Toast.LENGTH_SHORT).show()
            }
            .addOnFailureListener { e ->
                Toast.makeText(ctx, "Failed to delete: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }
    /** Prayer-time calculation method label for display. */
    private fun prayerMethodLabel(room: PrayerRoom): String {
        // CUSTOM shows its two angles instead of a method name.
        if (room.prayerCalcMethod == "CUSTOM") {
            return "Custom (${room.fajrAngle}°/${room.ishaAngle}°)"
        }
        // A method name that fromNameOrNull does not recognise is shown as "MWL".
        return PrayerTimeCalculator.Method.fromNameOrNull(room.prayerCalcMethod)?.name ?: "MWL"
    }
}
