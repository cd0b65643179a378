package com.example.toa

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions

/**
 * Lists nearby prayer rooms from the "prayerRooms" node, filtered by a user-set radius, with
 * favorites and join-request status shown per room.
 */
class RoomsFragment : Fragment() {

    private lateinit var recyclerRooms: RecyclerView
    private lateinit var emptyState: LinearLayout
    lateinit var fusedLocationClient: FusedLocationProviderClient
    // Falls back to the last fix seen by any instance
    private var currentLocation: Location? = null
        get() = field ?: lastKnownLocation
        set(value) { field = value; if (value != null) lastKnownLocation = value }

    private lateinit var liveManager: LiveBroadcastManager
    private var geofenceManager: GeofenceManager? = null

    // ── Location permission request code ───────────────────────────────────────

    private val LOCATION_PERMISSION_REQUEST = 3003

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_rooms, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerRooms = view.findViewById(R.id.recyclerRooms)
        emptyState = view.findViewById(R.id.emptyState)
        // Defaults to 500 m, the same as the field's initial value.
        userFilterRadius = prefs.getFloat("filter_radius", 500f)
        tvRoomCount = view.findViewById(R.id.tvRoomCount)
        liveManager = ManagerRegistry.getListenerManager(requireContext())
        geofenceManager = GeofenceManager(requireContext())

        liveManager.onListenStatus = { msg ->
            activity?.runOnUiThread {
                if (liveManager.isCurrentlyListening())
                    (activity as? MainTabActivity)?.showGlobalListeningBar(msg)
                else
                    (activity as? MainTabActivity)?.hideGlobalListeningBar()
            }
        }
        liveManager.onBroadcastStopped = {
            activity?.runOnUiThread { lastAutoListenRoomId = ""; stopListening() }
        }
        syncListeningState()

        // Load persisted favorites
        val savedFavs = prefs.getStringSet(PREF_FAVORITES, emptySet()) ?: emptySet()
        // Copied because the set returned by SharedPreferences must not be modified. The adapter
        // gets this same instance, so toggles show up there without rebinding.
        favoriteIds = savedFavs.toMutableSet()

        // Empty when no user is signed in.
        val currentUserId = Firebase.auth.currentUser?.uid ?: ""

        adapter = RoomAdapter(
            rooms = rooms,
            currentUserId = currentUserId,
            favoriteRoomIds = favoriteIds,
            onRoomClick = { room -> maybeStartListening(room) },
            onAdminClick = { room -> showManageDialog(room) },
            onCommandClick = { room -> showQueueSheet(room) },
            onFavoriteToggle = { room, faved ->
                if (faved) favoriteIds.add(room.id) else favoriteIds.remove(room.id)
                prefs.edit().putStringSet(PREF_FAVORITES, favoriteIds).apply()
                sortRooms()
                adapter.notifyDataSetChanged()
            },
            membershipStatusMap = myJoinRequests,
            onRequestJoin = { room -> onRequestJoin(room) }
        )
        recyclerRooms.layoutManager = LinearLayoutManager(requireContext())
        recyclerRooms.adapter = adapter

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        // Radius filter button
        val btnFilter = view.findViewById<Button>(R.id.btnFilterRadius)
        // Truncated for display, so 500.7 shows as "Radius: 500m".
        btnFilter.text = "Radius: ${userFilterRadius.toInt()}m"
        btnFilter.setOnClickListener { showRadiusFilterDialog() }
        // Join with code
        view.findViewById<Button>(R.id.btnJoinWithCode).setOnClickListener {
            showJoinWithCodeDialog()
        }

        fetchLocationAndLoadRooms()
    }

    // ── Radius filter dialog ───────────────────────────────────────────────────

    private fun showRadiusFilterDialog() {
        val input = EditText(requireContext()).apply {
            hint = "Meters (e.g. 500)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(userFilterRadius.toInt().toString())
            // Sizes and margins here are raw pixels, not dp.
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            gravity = android.view.Gravity.CENTER_VERTICAL
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }
        val container = android.widget.FrameLayout(requireContext())
        val params = android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER
        )
        params.setMargins(48, 32, 48, 32)
        container.addView(input, params)

        AlertDialog.Builder(requireContext())
            .setTitle("📏 View Radius")
            .setMessage("Only show rooms within this distance from you")
            .setView(container)
            .setPositiveButton("Set") { _, _ ->
                val v = input.text.toString().toFloatOrNull()
                // Empty or non-numeric input gives null. Zero and negative values are also
                // ignored, so the radius stays above 0.
                if (v != null && v > 0) {
                    userFilterRadius = v
                    prefs.edit().putFloat("filter_radius", userFilterRadius).apply()
                    // The view may be gone by the time the dialog is confirmed.
                    view?.findViewById<Button>(R.id.btnFilterRadius)?.text = "Radius: ${v.toInt()}m"
                    fetchLocationAndLoadRooms()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    fun fetchLocationAndLoadRooms() {
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            fusedLocationClient.lastLocation
                .addOnSuccessListener { if (it != null && isLocationValid(it)) currentLocation = it; listenForRooms() }
                .addOnFailureListener { listenForRooms() }
        } else {
            // Without permission, rooms load using only a previously stored location, if any.
            listenForRooms()
        }
    }

    private fun listenForRooms() {
        // Drop the previous listener so repeated loads don't stack up
        roomsDbListener?.let { database.child("prayerRooms").removeEventListener(it) }
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Kept so the list can be redrawn later without another database read.
                lastRoomsSnapshot = snapshot
                renderRooms(snapshot)
                refreshJoinRequests(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        roomsDbListener = listener
        // Fires once with the current data, then again on every change under "prayerRooms".
        database.child("prayerRooms").addValueEventListener(listener)
    }

    private val rooms = mutableListOf<PrayerRoom>()
    var lastRoomsSnapshot: DataSnapshot? = null
    val database: DatabaseReference = Firebase.database.reference
    private lateinit var adapter: RoomAdapter
    private var userFilterRadius: Float = 500f
    private lateinit var tvRoomCount: TextView
    private var activeListenRoomId: String = ""
    private var lastAutoListenRoomId: String = ""
    private val prefs: SharedPreferences by lazy {
        requireContext().getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
    }
    private var favoriteIds: MutableSet<String> = mutableSetOf()
    var pendingAdminRoom: PrayerRoom? = null

    // ── Rooms listener and join-request state ──────────────────────────────────
    private var roomsDbListener: ValueEventListener? = null

    // Maps roomId -> join request status
    val myJoinRequests = mutableMapOf<String, String>()
    /**
     * 0 means join requests have not been fetched yet.
     */
    private var joinRequestsFetchedAt: Long = 0L

    /**
     * Registered as a property initializer so it exists before the fragment starts. A result with
     * no pending room is ignored, and the room is cleared first so a later result can't reuse it.
     */
    val scanAdminQr: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        val room = pendingAdminRoom ?: return@registerForActivityResult
        pendingAdminRoom = null
        onAdminQrScanned(room, result.contents)
    }

    companion object {
        const val PREF_FAVORITES   = "favorite_room_ids"
        const val ROOM_LINK_BASE   = "https://room-links.example/r/"
        /**
         * Companion fields outlive this fragment and are shared by every instance, so a recreated
         * fragment still starts with the last fix.
         */
        private var lastKnownLocation: Location? = null
        private var pendingOpenRoomId: String? = null
        private var pendingListenRoomId: String? = null
    }
}
