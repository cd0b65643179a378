package com.example.toa

import android.content.pm.PackageManager
import android.location.Location
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

class RoomsFragment : Fragment() {

    val database: DatabaseReference = Firebase.database.reference
    private var activeListenRoomId: String = ""
    private var lastAutoListenRoomId: String = ""

    private lateinit var liveManager: LiveBroadcastManager
    private lateinit var adapter: RoomAdapter
    private val rooms = mutableListOf<PrayerRoom>()
    private var roomsDbListener: ValueEventListener? = null
    private lateinit var geofenceManager: GeofenceManager
    
    /**
     * Shows the queue bottom sheet for the given room.
     */
    private fun showQueueSheet(room: PrayerRoom) {
        // Signed-out users get an empty uid.
        val uid = Firebase.auth.currentUser?.uid ?: ""
        android.util.Log.d("RoomsFragment", "showQueueSheet: roomId=${room.id}, distance=${room.distanceMeters}, radius=${room.effectiveQueueRadius()}")
        
        QueueBottomSheet.forRoom(room, uid).show(childFragmentManager, "queueSheet")
    }

    /**
     * Shows a dialog for admin to set queue policy.
     */
    private fun showQueuePolicyDialog(room: PrayerRoom) {
        val options = arrayOf(
            "🔒 Admin only — only you can add to the queue",
            "📍 Open (proximity) — anyone within a custom range can add",
            "🌐 Public — anyone at the location can add"
        )
        // Highlight current selection
        val currentIdx = when (room.queuePolicy) {
            "proximity" -> 1
            "public"    -> 2
            else        -> 0
        }
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("📋 Queue Policy")
            .setSingleChoiceItems(options, currentIdx) { dialog, which ->
                when (which) {
                    0 -> database.child("prayerRooms/${room.id}/queuePolicy").setValue("admin_only")
                        .addOnSuccessListener { Toast.makeText(requireContext(),
                            "Queue is now admin only", Toast.LENGTH_SHORT).show() }
                    // Proximity writes nothing here; the policy changes only if the radius dialog
                    // is confirmed, so cancelling it keeps the old policy.
                    1 -> showQueueRadiusInputDialog(room)
                    2 -> database.child("prayerRooms/${room.id}/queuePolicy").setValue("public")
                        .addOnSuccessListener { Toast.makeText(requireContext(),
                            "Queue is now public — anyone can participate anywhere 🌐", Toast.LENGTH_SHORT).show() }
                }
                dialog.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Shows a dialog for admin to set queue radius in meters via text input.
     */
    private fun showQueueRadiusInputDialog(room: PrayerRoom) {
        // A queueRadius of zero or less falls back to broadcastRadius, e.g. 0 with broadcast 150
        // pre-fills 150.
        val defaultRadius = if (room.queueRadius > 0) room.queueRadius else room.broadcastRadius
        
        val input = android.widget.EditText(requireContext()).apply {
            hint = "Queue radius in meters (e.g., 50, 200)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(defaultRadius.toString())
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            gravity = android.view.Gravity.CENTER_VERTICAL
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }
        
        val container = android.widget.FrameLayout(requireContext()).apply {
            val lp = android.widget.FrameLayout.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                android.view.Gravity.CENTER
            )
            lp.setMargins(64, 64, 64, 64)
            addView(input, lp)
        }
        
        androidx.appcompat.app.AlertDialog.Builder(requireContext())
            .setTitle("📋 Set Queue Radius")
            .setMessage("Users within this distance can add to the prayer queue")
            .setView(container)
            .setPositiveButton("✅ Set") { _, _ ->
                val radiusStr = input.text.toString().trim()
                // Empty, non-numeric or out-of-Int-range input falls back to defaultRadius; zero
                // is accepted as typed.
                val newRadius = radiusStr.toIntOrNull() ?: defaultRadius
                // Policy and radius go in one updateChildren call, so both fields are written
                // together.
                database.child("prayerRooms/${room.id}").updateChildren(
                    mapOf(
                        "queuePolicy" to "proximity",
                        "queueRadius" to newRadius
                    )
                ).addOnSuccessListener {
                    Toast.makeText(requireContext(),
                        "Queue radius set to ${newRadius}m — admin + ${newRadius}m 📋", 
                        Toast.LENGTH_SHORT).show()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun setupGeofences() {
        try {
            // Returns silently when the manager has not been assigned yet, so no geofences or
            // location updates start.
            if (!::geofenceManager.isInitialized) return
            val uid = Firebase.auth.currentUser?.uid ?: ""
            // Only set geofences for rooms the user can receive
            geofenceManager.setRooms(rooms.filter { it.canReceive(uid) })

            geofenceManager.setOnGeofenceEnter { room ->
                val context = context ?: return@setOnGeofenceEnter
                // The room is checked again on entry, because its active flag or access may have
                // changed after setRooms.
                if (!room.isActive || !room.canReceive(uid)) return@setOnGeofenceEnter
                
                // Check if user has disabled autoplay in settings
                if (SettingsFragment.isAutoplayEnabled(context)) {
                    AudioStreamService.autoStartListening(context, room.id, room.name)
                }
            }
            
            if (ActivityCompat.checkSelfPermission(requireContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                geofenceManager.startLocationUpdates(
                    onLocationUpdate = { location ->
                        setCurrentLocation(location)
                        // Update distances on all rooms
                        rooms.forEach { room ->
                            val results = FloatArray(1)
                            android.location.Location.distanceBetween(
                                location.latitude, location.longitude,
                                room.latitude, room.longitude, results)
                            // distanceBetween puts the distance in meters into results[0].
                            room.distanceMeters = results[0]
                        }
                        // Only notify adapter if view is still active
                        if (::adapter.isInitialized && view != null) { adapter.notifyDataSetChanged() }
                    },
                    onError = { errorMsg ->
                        // Don't log as error - permission denied is expected behavior
                        if (!errorMsg.contains("permission", ignoreCase = true)) {
                            android.util.Log.e("RoomsFragment", errorMsg)
                        }
                    }
                )
            }
        } catch (e: Exception) {
            android.util.Log.w("RoomsFragment", "setupGeofences error: ${e.message}")
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaching the rooms listener stops database callbacks from reaching a destroyed view;
        // nulling it avoids a second removal.
        roomsDbListener?.let { database.child("prayerRooms").removeEventListener(it) }
        roomsDbListener = null
        (activity as? MainTabActivity)?.setListenerManagerCallbacks()
        geofenceManager.stopLocationUpdates()
    }

    /**
     * Re-sync UI with actual service state: shows or hides the global
     * listening bar depending on whether the service is listening.
     */
    fun syncListeningState() {
        if (liveManager.isCurrentlyListening()) {
            val id = liveManager.currentListenRoomId()
            if (activeListenRoomId != id) {
                activeListenRoomId = id
            }
            val room = rooms.firstOrNull { it.id == id }
            (activity as? MainTabActivity)?.showGlobalListeningBar(
                if (room != null) "Listening to: ${room.name}" else "Listening…")
        } else if (activeListenRoomId.isNotEmpty()) {
            activeListenRoomId = ""
            (activity as? MainTabActivity)?.hideGlobalListeningBar()
        }
    }

    fun updateListeningStatus(msg: String) {
        // Intentionally does nothing.
    }

    /**
     * Called when the broadcast is stopped from outside this fragment.
     */
    fun onBroadcastStoppedExternally() {
        // Without a view there is nothing to update, so the auto-listen marker is also left as it
        // was.
        if (view == null) return
        lastAutoListenRoomId = ""
        stopListening()
    }

    companion object {
        /**
         * Companion state is shared by every instance of this fragment for the life of the
         * process.
         */
        var lastKnownLocation: Location? = null

        /**
         * Returns true if the location is usable and trustworthy.
         *
         * Rejects:
         *  - stale fixes (older than maxAgeMs, default 5 min)
         *  - low-accuracy fixes (above maxAccuracy, default 100m)
         *  - impossible teleports (jump > 300m in under 5 seconds since last fix)
         */
        fun isLocationValid(
            candidate: Location,
            maxAgeMs: Long = 5 * 60 * 1000L,
            maxAccuracy: Float = 100f
        ): Boolean {
            // Age is measured against the wall clock using the fix's own UTC time; a fix exactly
            // maxAgeMs old still passes.
            val ageMs = System.currentTimeMillis() - candidate.time
            if (ageMs > maxAgeMs) return false

            // Accuracy exactly equal to maxAccuracy is accepted.
            if (candidate.accuracy > maxAccuracy) return false

            // This only reads lastKnownLocation; the check compares against whatever fix was last
            // stored there.
            lastKnownLocation?.let { prev ->
                val dtSeconds = (candidate.elapsedRealtimeNanos - prev.elapsedRealtimeNanos) / 1_000_000_000.0
                // The jump check runs only when the candidate is at most 5 s newer than the
                // previous fix; an older candidate (negative gap) or a longer gap skips it. 300 m
                // within 5 s is at least 60 m/s.
                if (dtSeconds in 0.0..5.0) {
                    val results = FloatArray(1)
                    Location.distanceBetween(prev.latitude, prev.longitude, candidate.latitude, candidate.longitude, results)
                    if (results[0] > 300f) return false
                }
            }

            return true
        }
        var pendingListenRoomId: String? = null
        var pendingOpenRoomId: String? = null
    }
}
