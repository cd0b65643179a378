package com.example.toa

import android.util.Log

import com.google.firebase.database.DataSnapshot

/**
 * Autoplay listener for a snapshot of all rooms: connects to the first
 * room with an active WebRTC broadcast that this user may receive.
 *
 * A guard skips rooms whose `webrtc/broadcasterId` matches the current
 * user, so a device never autoplays its own broadcast.
 */
internal class BroadcastSnapshotHandler(
    private val myUid: String,
    private val fragment: SettingsFragment
) : (DataSnapshot) -> Unit {

    /**
     * Rooms are visited in snapshot child order, and only the first eligible one is played.
     */
    override fun invoke(snapshot: DataSnapshot) {
        for (roomSnap in snapshot.children) {
            // A missing or non-boolean isActive counts as inactive.
            val isActive =
                roomSnap.child("webrtc/isActive").getValue(Boolean::class.java) ?: false
            if (!isActive) continue

            // A child without a key cannot be started, so it is skipped.
            val roomId = roomSnap.key ?: continue
            val broadcasterId =
                roomSnap.child("webrtc/broadcasterId").getValue(String::class.java) ?: ""

            // The empty check matters because a missing broadcasterId reads as "", which an empty
            // uid would match and wrongly skip.
            if (myUid.isNotEmpty() && broadcasterId == myUid) {
                Log.d(
                    "SettingsFragment",
                    "Skipping active broadcast $roomId — this device is the broadcaster"
                )
                continue
            }

            val roomName =
                roomSnap.child("name").getValue(String::class.java) ?: "Room"

            // Autoplay must not bypass the audience list: only rooms this
            // user may receive are played.
            if (!RoomAccess.canReceive(roomSnap, myUid)) continue

            // requireContext throws if the fragment is no longer attached when the snapshot
            // arrives.
            AudioStreamService.startListening(fragment.requireContext(), roomId, roomName)
            (fragment.activity as? MainTabActivity)?.showGlobalListeningBar(
                "\uD83D\uDD0A Listening: $roomName …"
            )
            Log.d("SettingsFragment", "Autoplay enabled: connected to $roomName")
            // Stops after one connection so autoplay never starts several rooms.
            break
        }
    }
}
