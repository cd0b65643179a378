/*
 * Lists the prayer rooms under the Realtime Database's prayerRooms node that the user may see
 * within a chosen radius, and runs listening, join requests and room administration from that
 * list. onViewCreated calls fetchLocationAndLoadRooms, which tries for a location fix and then
 * attaches one value listener whose snapshots go to renderRooms and refreshJoinRequests.
 * renderRooms rebuilds the shared rooms list in place and sorts it. It then acts on pending open
 * or listen ids from the companion object, stops a listen that no longer qualifies and
 * re-registers geofences. Admin dialogs write straight to the database, and the listener carries
 * each change back into the list.
 */
package com.example.toa

import android.Manifest
import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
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
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * The view fields and the adapter are lateinit and are only assigned in onViewCreated, so
 * renderRooms, the location callbacks and anything else that touches them has to run after that.
 * For callbacks that arrive late, renderRooms checks isAdded and setupGeofences checks
 * isInitialized.
 */
class RoomsFragment : Fragment() {

    private lateinit var recyclerRooms: RecyclerView
    private lateinit var emptyState: LinearLayout
    /**
     * Created in onViewCreated. fetchLocationAndLoadRooms, the edit dialog's current-location
     * button, the map picker and onRequestPermissionsResult all read lastLocation from it, each
     * only after the fine-location permission is confirmed.
     */
    lateinit var fusedLocationClient: FusedLocationProviderClient
    // Falls back to the last fix seen by any instance
    private var currentLocation: Location? = null
        get() = field ?: lastKnownLocation
        set(value) { field = value; if (value != null) lastKnownLocation = value }

    /**
     * Taken from ManagerRegistry in onViewCreated, where its onListenStatus and onBroadcastStopped
     * callbacks are pointed at this fragment. onDestroyView asks MainTabActivity to set its
     * callbacks again once the view is gone.
     */
    private lateinit var liveManager: LiveBroadcastManager
    /**
     * A new GeofenceManager for each created view. setupGeofences gives it the receivable rooms
     * after every render, and onDestroyView stops its location updates.
     */
    private lateinit var geofenceManager: GeofenceManager

    // ── Location permission request code ───────────────────────────────────────

    private val LOCATION_PERMISSION_REQUEST = 3003

    /**
     * Only inflates the layout. The view lookups and wiring wait for onViewCreated so they run
     * against the finished view.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_rooms, container, false)
    }

    /**
     * Order matters here. The view references and the listening callbacks are set before any
     * render can run, and favoriteIds is loaded before the adapter receives it. The load starts
     * last, once the adapter exists for renderRooms to notify.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerRooms = view.findViewById(R.id.recyclerRooms)
        emptyState = view.findViewById(R.id.emptyState)
        // The saved filter_radius value, or NearbySettings.DEFAULT_METERS when none is stored,
        // gives the button its first label. renderRooms replaces userFilterRadius with
        // NearbySettings.get on each render.
        userFilterRadius = prefs.getFloat("filter_radius", NearbySettings.DEFAULT_METERS)
        tvRoomCount = view.findViewById(R.id.tvRoomCount)
        liveManager = ManagerRegistry.getListenerManager(requireContext())
        geofenceManager = GeofenceManager(requireContext())

        // Whether the bar is shown or hidden depends on isCurrentlyListening at the time of the
        // call, not on the message, which only supplies the bar's text. The work is posted to the
        // UI thread and is skipped when the fragment has no activity.
        liveManager.onListenStatus = { msg ->
            activity?.runOnUiThread {
                if (liveManager.isCurrentlyListening())
                    (activity as? MainTabActivity)?.showGlobalListeningBar(msg)
                else
                    (activity as? MainTabActivity)?.hideGlobalListeningBar()
            }
        }
        // Clears lastAutoListenRoomId and runs stopListening on the UI thread, which also clears
        // activeListenRoomId, its saved copy in prefs and the global bar.
        liveManager.onBroadcastStopped = {
            activity?.runOnUiThread { lastAutoListenRoomId = ""; stopListening() }
        }
        // Runs before any snapshot has arrived, so rooms is still empty. If the manager is already
        // listening, the bar gets the plain "Listening…" text because the room's name can't be
        // found yet.
        syncListeningState()

        // Load persisted favorites
        val savedFavs = prefs.getStringSet(PREF_FAVORITES, emptySet()) ?: emptySet()
        // A mutable copy of the stored set. This same set object goes to the adapter below, so the
        // adds and removes in onFavorite reach the adapter without the set being passed again, as
        // long as favoriteIds is not reassigned.
        favoriteIds = savedFavs.toMutableSet()

        // Empty when nobody is signed in; the adapter then receives that empty string as the user
        // id.
        val currentUserId = Firebase.auth.currentUser?.uid ?: ""

        // The adapter holds the rooms list and the myJoinRequests map by reference. renderRooms
        // and refreshJoinRequests change them in place, so a notifyDataSetChanged is enough for
        // the adapter to see the new contents. A favorite toggle is saved to prefs at once and
        // re-sorts the list, which moves the room to or from the top.
        adapter = RoomAdapter(
            rooms = rooms,
            currentUserId = currentUserId,
            favoriteIds = favoriteIds,
            onListen = { room -> maybeStartListening(room) },
            onManage = { room -> showManageDialog(room) },
            onQueue = { room -> showQueueSheet(room) },
            onFavorite = { room, faved ->
                if (faved) favoriteIds.add(room.id) else favoriteIds.remove(room.id)
                prefs.edit().putStringSet(PREF_FAVORITES, favoriteIds).apply()
                sortRooms()
                adapter.notifyDataSetChanged()
            },
            joinRequestStatus = myJoinRequests,
            onRequestJoin = { room -> onRequestJoin(room) }
        )
        recyclerRooms.layoutManager = LinearLayoutManager(requireContext())
        recyclerRooms.adapter = adapter

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        // Radius filter button
        val btnFilter = view.findViewById<Button>(R.id.btnFilterRadius)
        btnFilter.text = "Radius: ${userFilterRadius.toInt()}m"
        btnFilter.setOnClickListener { showRadiusFilterDialog() }
        // Join with code
        view.findViewById<Button>(R.id.btnJoinWithCode).setOnClickListener {
            showJoinWithCodeDialog()
        }

        // Starts the first load. Later loads in this class come from the radius dialog or a
        // permission grant calling this same method again.
        fetchLocationAndLoadRooms()
    }

    // ── Radius filter dialog ───────────────────────────────────────────────────

    private fun showRadiusFilterDialog() {
        // Digits only, because TYPE_CLASS_NUMBER without the decimal flag gives a whole-number
        // keypad. The current radius is pre-filled truncated, so 750.5 shows as 750.
        val input = EditText(requireContext()).apply {
            hint = "Meters (e.g. 500)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(userFilterRadius.toInt().toString())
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
        // Margins are raw pixel values, so the gap around the field changes with screen density.
        params.setMargins(48, 32, 48, 32)
        container.addView(input, params)

        AlertDialog.Builder(requireContext())
            .setTitle("📏 View Radius")
            .setMessage("Only show rooms within this distance from you")
            .setView(container)
            .setPositiveButton("Set") { _, _ ->
                val v = input.text.toString().toFloatOrNull()
                // Blank, non-numeric, zero or negative input is dropped without a message, and the
                // dialog still closes. A valid value such as 800 is saved under filter_radius,
                // shown as "Radius: 800m" and starts a fresh load.
                if (v != null && v > 0) {
                    userFilterRadius = v
                    prefs.edit().putFloat("filter_radius", userFilterRadius).apply()
                    view?.findViewById<Button>(R.id.btnFilterRadius)?.text = "Radius: ${v.toInt()}m"
                    // Re-attaching the value listener makes Firebase deliver the current data
                    // again straight away, so the list is filtered with the new radius without
                    // waiting for a database change.
                    fetchLocationAndLoadRooms()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Public entry point for loading and reloading. With fine-location permission it asks for the
     * last known fix. Without that permission, or when the fix is null or fails isLocationValid,
     * currentLocation keeps its earlier value or the companion's lastKnownLocation, and the rooms
     * are loaded anyway.
     */
    fun fetchLocationAndLoadRooms() {
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED) {
            // The semicolon splits the success lambda into two statements. Only the assignment
            // depends on the validity check, and listenForRooms runs on every success, including a
            // null fix. The failure path also loads, so the list is never held back by location.
            fusedLocationClient.lastLocation
                .addOnSuccessListener { if (it != null && isLocationValid(it)) currentLocation = it; listenForRooms() }
                .addOnFailureListener { listenForRooms() }
        } else {
            listenForRooms()
        }
    }

    private fun listenForRooms() {
        // The location can answer after the view has gone: onDestroyView removed the listener then.
        if (view == null) return
        // Drop the previous listener so repeated loads don't stack up
        roomsDbListener?.let { database.child("prayerRooms").removeEventListener(it) }
        // Each snapshot is stored before the two calls. When refreshJoinRequests' asynchronous
        // reads finish, they then re-render from the newest snapshot rather than from the one that
        // started them.
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                lastRoomsSnapshot = snapshot
                renderRooms(snapshot)
                refreshJoinRequests(snapshot)
            }

            override fun onCancelled(error: DatabaseError) {
            }
        }
        // Kept so that the next listenForRooms call and onDestroyView can remove exactly this
        // listener.
        roomsDbListener = listener
        database.child("prayerRooms").addValueEventListener(listener)
    }

    /**
     * The filtered, sorted list the adapter shows. It is a val, so it stays the same object;
     * renderRooms clears and refills it in place rather than replacing it.
     */
    private val rooms = mutableListOf<PrayerRoom>()
    /** The snapshot we last rendered, kept so the dialogs can re-render after a
     *  request is sent or cancelled without waiting for the next Firebase event. */
    var lastRoomsSnapshot: DataSnapshot? = null
    /**
     * The database root. It is public because the companion's save helpers write through
     * fragment.database.
     */
    val database: DatabaseReference = Firebase.database.reference
    private lateinit var adapter: RoomAdapter
    /**
     * In metres. Rooms farther away than this are left out of the list unless the user is one of
     * their admins.
     */
    private var userFilterRadius: Float = NearbySettings.DEFAULT_METERS
    private lateinit var tvRoomCount: TextView
    /**
     * Empty means not listening here. startListeningTo sets it just before starting and also
     * writes it to prefs under activeListenRoomId. stopListening clears both, and
     * syncListeningState realigns it with the manager.
     */
    private var activeListenRoomId: String = ""
    private var lastAutoListenRoomId: String = ""
    /**
     * Lazy, so the first use needs an attached context; onViewCreated is the first reader. It
     * holds the filter radius, the favorites, the consent flag and the saved listen ids.
     */
    private val prefs: SharedPreferences by lazy {
        requireContext().getSharedPreferences("toa_prefs", Context.MODE_PRIVATE)
    }
    /**
     * Ids of favorite rooms, loaded from PREF_FAVORITES in onViewCreated and shared with the
     * adapter. sortRooms puts these first.
     */
    private var favoriteIds: MutableSet<String> = mutableSetOf()
    /**
     * The room an admin QR scan is for. The scan result callback takes it and sets it back to null
     * before acting, and a result that arrives while it is null is ignored.
     */
    var pendingAdminRoom: PrayerRoom? = null
    /**
     * The map picker WebView that asked for location while permission was missing.
     * onRequestPermissionsResult answers it after a grant and then drops the reference.
     */
    private var mapPickerAwaitingLocation: WebView? = null

    // ── Rooms listener and join-request state ──────────────────────────────────
    private var roomsDbListener: ValueEventListener? = null

    /** roomId -> request status ("pending" | "declined"); only rooms I'm NOT a member of */
    val myJoinRequests = mutableMapOf<String, String>()
    /**
     * Wall-clock time in milliseconds of the last join-request batch, used by the 15-second gate
     * in refreshJoinRequests. The starting value of 0 lets the first call through.
     */
    private var joinRequestsFetchedAt: Long = 0L

    /**
     * Registered as a property initializer because activity-result launchers must be registered
     * while the fragment is being created. Clearing pendingAdminRoom before onAdminQrScanned means
     * each armed room is handled by a single result.
     */
    val scanAdminQr: ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        val room = pendingAdminRoom ?: return@registerForActivityResult
        pendingAdminRoom = null
        onAdminQrScanned(room, result.contents)
    }

    /**
     * Rebuilds the visible list from a full prayerRooms snapshot, checking visibility and distance
     * for each room. It then sorts, refreshes the count and the empty state, handles any pending
     * open or listen id, stops a listen that no longer qualifies, and passes the new list to
     * setupGeofences. It is called by the value listener and again whenever join-request state
     * changes locally.
     */
    internal fun renderRooms(snapshot: DataSnapshot) {
        if (!isAdded) return  // guard against late callbacks after fragment detach

        // Empty when signed out. The visibility, admin and receive checks below then run against
        // an empty uid.
        val myUid = Firebase.auth.currentUser?.uid ?: ""

        //read the user's saved Radius every time we render
        userFilterRadius = NearbySettings.get(requireContext())
        // The label follows the value just read, so a radius changed outside this dialog shows
        // here on the next render. view?. skips the update when the view is gone.
        val btnFilter = view?.findViewById<Button>(R.id.btnFilterRadius)
        btnFilter?.text = "Radius: ${userFilterRadius.toInt()}m"

        // Cleared and refilled in place because the adapter holds this same list.
        rooms.clear()
        for (roomSnap in snapshot.children) {
            val room = PrayerRoom.fromSnapshot(roomSnap)

            // Rooms that fail isVisibleTo still stay in the list when myJoinRequests holds an
            // entry for them. A room the user has asked to join therefore keeps showing its
            // pending or declined status.
            if (!room.isVisibleTo(myUid) && !myJoinRequests.containsKey(room.id)) continue

            //distance filter
            val loc = currentLocation
            // Starts as true so that, with no location at all, every visible room is listed and
            // keeps the distanceMeters that fromSnapshot produced.
            var inRange = true
            if (loc != null) {
                val results = FloatArray(1)
                Location.distanceBetween(loc.latitude, loc.longitude,
                    room.latitude, room.longitude, results)
                // Stored on the room before the range test, so the sort and the auto-stop check
                // further down use the distance computed on this render.
                room.distanceMeters = results[0]
                //admins stay visible no matter how far
                inRange = room.isAdminUid(myUid) || results[0] <= userFilterRadius
            }

            // Example: with a 500 m radius, a room 620 m away is dropped unless isAdminUid
            // matches, while one at 480 m is added.
            if (inRange) rooms.add(room)
        }

        // Sorting comes before the notify so the adapter draws the final order. A full
        // notifyDataSetChanged is used because the whole list was rebuilt.
        sortRooms()
        adapter.notifyDataSetChanged()

        // Plural unless there is exactly one room: 0 gives "0 rooms", 1 gives "1 room" and 3 gives
        // "3 rooms".
        tvRoomCount.text = "${rooms.size} room${if (rooms.size != 1) "s" else ""}"
        // The empty-state view and the list swap visibility, so only one of them shows at a time.
        emptyState.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE
        recyclerRooms.visibility = if (rooms.isEmpty()) View.GONE else View.VISIBLE

        /*  PENDING OPEN - open this room from a link.
        For rooms not yet in the list, fetch this one room directly. */
        pendingOpenRoomId?.let { pendingId ->
            pendingOpenRoomId = null
            // The id was cleared just above, so it is handled once even though renders repeat. A
            // room already in the filtered list is opened from there. One missing from it, because
            // it is hidden, out of radius or gone, is read on its own.
            val cached = rooms.find { it.id == pendingId }
            if (cached != null) {
                openRoomFromLink(cached, myUid)
            } else {
                // A one-time read of just that room, so a room filtered out of the list can still
                // be opened from a link. The callbacks check isAdded again because the fragment
                // may be detached when the read returns.
                database.child("prayerRooms/$pendingId").get()
                    .addOnSuccessListener { snap ->
                        if (!isAdded) return@addOnSuccessListener
                        if (!snap.exists()) {
                            Toast.makeText(requireContext(),
                                "That room no longer exists", Toast.LENGTH_LONG).show()
                            return@addOnSuccessListener
                        }
                        val fetched = PrayerRoom.fromSnapshot(snap)
                        //distance is only known relative to us, so compute it the same way
                        // we do for the list
                        val loc = currentLocation
                        if (loc != null) {
                            val results = FloatArray(1)
                            Location.distanceBetween(loc.latitude, loc.longitude,
                                fetched.latitude, fetched.longitude, results)
                            fetched.distanceMeters = results[0]
                        }
                        // Without a location, the fetched room keeps the distance fromSnapshot
                        // gave it when it is opened.
                        openRoomFromLink(fetched, myUid)
                    }
                    .addOnFailureListener { e ->
                        if (isAdded) Toast.makeText(requireContext(),
                            "Could not open that room: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
        }

        /*  PENDING LISTEN - start listening to a requested room, but only once we're sure
         the room is in our list.
         */
        pendingListenRoomId?.let { roomId ->
            pendingListenRoomId = null
            // Looked up in the filtered list only, so a room that exists but was left out for
            // distance or visibility lands in the null branch.
            val room = rooms.find { it.id == roomId }
            when {
                room == null ->
                    //not in our list = you're outside the Radius, so say so rather than do nothing.
                    Toast.makeText(requireContext(),
                        "That room is outside your Radius — widen it to listen",
                        Toast.LENGTH_LONG).show()
                // Missing comes first, so the later checks can use room without null handling. A
                // room that passes both tests goes to maybeStartListening, which may still stop
                // for the silent-zone or consent dialog.
                !room.isActive || !room.canReceive(myUid) -> {
                    // Not broadcasting, or not allowed to receive - nothing to do.
                    Toast.makeText(requireContext(),
                        "\"${room.name}\" isn't broadcasting now",
                        Toast.LENGTH_SHORT).show()
                }
                else -> maybeStartListening(room)
            }
        }

        //auto-stop when the room is gone, access is lost, the broadcast ended or we're out of range
        if (activeListenRoomId.isNotEmpty()) {
            // Checked on every render, and the first matching branch wins. A room that has both
            // stopped broadcasting and moved out of range is logged as ended. Example:
            // broadcastRadius 500 with distanceMeters 800 stops the listen with the out-of-range
            // message.
            val activeRoom = rooms.find { it.id == activeListenRoomId }
            when {
                // A room missing from the filtered list stops the listen, whether it was deleted,
                // hidden or is beyond the view radius.
                activeRoom == null ->
                    stopListening()
                !activeRoom.canReceive(myUid) -> {
                    Log.d("RoomsFragment", "No longer a member of ${activeRoom.id}, stopping listener")
                    lastAutoListenRoomId = ""  //allow re-join
                    stopListening()
                }
                !activeRoom.isActive -> {
                    Log.d("RoomsFragment", "Broadcast ended, stopping listener")
                    lastAutoListenRoomId = ""
                    stopListening()
                }
                activeRoom.distanceMeters > activeRoom.broadcastRadius -> {
                    Log.d("RoomsFragment", "Out of range, stopping")
                    lastAutoListenRoomId = ""
                    stopListening()
                }
            }
        }

        //REGISTER GEOFENCES
        setupGeofences()
    }


    /**
     * my join-request status for every room I'm not a member of, for the list.
     * Each request sits under its own room - /roomJoinRequests/{roomId}/{myUid}/status - so
     * one read per room is unavoidable. We only read rooms we haven't already been let into.
     */
    private fun refreshJoinRequests(roomsSnapshot: DataSnapshot, force: Boolean = false) {
        // With no signed-in user there is nothing to look up, so the method returns before
        // touching the timestamp.
        val myUid = Firebase.auth.currentUser?.uid ?: return
        val now = System.currentTimeMillis()
        //TTL gate: skip the refresh if we fetched recently and aren't forcing
        if (!force && now - joinRequestsFetchedAt < 15_000L) return
        // Stamped before the reads begin, so snapshots that arrive while a batch is in flight
        // don't start a second batch within the window. Example: refreshes at 0 s and 10 s read
        // once, and one at 16 s reads again.
        joinRequestsFetchedAt = now

        // Only gated rooms where the user isn't a member need a lookup. Open rooms have no
        // requests, and members are already in.
        val gated = roomsSnapshot.children.filter {
            val access = RoomAccess.accessOf(it)
            RoomAccess.isGated(access) && !RoomAccess.isMember(it, myUid)
        }
        val gatedIds = gated.mapNotNull { it.key }

        // With no gated rooms left, stale statuses are dropped and the list is re-rendered once.
        // The re-render is skipped when the map is already empty, and renderRooms doesn't call
        // back here, so this can't loop.
        if (gatedIds.isEmpty()) {
            if (myJoinRequests.isNotEmpty()) {
                myJoinRequests.clear()
                renderRooms(roomsSnapshot)
            }
            return
        }

        // Results collect in a fresh map and replace myJoinRequests only after every read has
        // completed, so the list never shows a partly filled status set. Any string status is
        // kept; a missing node or a null value leaves the room out.
        val pending = mutableMapOf<String, String>()
        var left = gatedIds.size
        for (id in gatedIds) {
            database.child("roomJoinRequests/$id/$myUid/status").get()
                .addOnSuccessListener { status ->
                    (status.getValue(String::class.java))?.let { pending[id] = it }
                }
                .addOnCompleteListener {
                    // The complete listener fires for failed reads too, so left reaches zero even
                    // when some reads fail; those rooms just get no entry. Map equality compares
                    // contents, so an unchanged result, such as {a=pending} again, causes no
                    // re-render.
                    left--
                    if (left == 0 && isAdded && pending != myJoinRequests) {
                        myJoinRequests.clear()
                        myJoinRequests.putAll(pending)
                        lastRoomsSnapshot?.let { renderRooms(it) }
                    }
                }
        }
    }

    /**
     * Open a room from a link: open rooms and members get the queue sheet,
     * anyone else is asked to request to join.*/
    private fun openRoomFromLink(room: PrayerRoom, myUid: String) {
        if (!room.isGated || room.isMemberUid(myUid)) {
            showQueueSheet(room)   // open for everyone, or you're a member
        } else {
            onRequestJoin(room)    // gated and not yours yet
        }
    }

    /**
     * Picks one of two dialogs from the locally known status. "pending" offers to keep or cancel
     * the request. No status, "declined" or any other value offers to send one, with an extra note
     * for "declined".
     */
    private fun onRequestJoin(room: PrayerRoom) {
        val ctx = requireContext()
        val status = myJoinRequests[room.id]

        if (status == "pending") {
            AlertDialog.Builder(ctx)
                .setTitle("⏳ Request pending")
                .setMessage("You asked to join \"${room.name}\". One of its admins needs to approve it before you receive its broadcasts.")
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel request") { _, _ ->
                    RoomAccess.cancelRequest(room.id, CancelJoinCallback(this, room))
                }
                .show()
            return
        }

        // Any access value other than "private" is described as a members-only room.
        val what = if (room.access == "private") "a private room" else "a members-only room"
        val note = if (status == "declined") "\n\nYour previous request was declined. You can ask again." else ""

        AlertDialog.Builder(ctx)
            .setTitle("🔒 Join ${room.name}?")
            .setMessage("\"${room.name}\" is $what: only approved members hear its broadcasts and see its queue.\n\nThe admins will see your request as \"${RoomAccess.displayName(ctx)}\".$note")
            .setPositiveButton("Request to join") { _, _ ->
                sendJoinRequest(room.id, room.name)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Uses context rather than requireContext, so a dialog click after detach returns quietly.
     */
    private fun sendJoinRequest(roomId: String, roomName: String) {
        val ctx = context ?: return
        RoomAccess.requestToJoin(ctx, roomId) { ok, err ->
            if (!isAdded) return@requestToJoin
            if (ok) {
                // Recorded locally and re-rendered at once instead of waiting for
                // refreshJoinRequests, whose reads are gated for 15 seconds after each batch.
                myJoinRequests[roomId] = "pending"
                lastRoomsSnapshot?.let { renderRooms(it) }
                Toast.makeText(requireContext(),
                    "⏳ Request sent to the admins of \"$roomName\"", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(requireContext(),
                    "Could not send the request: $err", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * The code is trimmed on submit, so pasted leading or trailing spaces don't break the lookup.
     */
    private fun showJoinWithCodeDialog() {
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            hint = "Room code"
            setSingleLine()
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(48, 32, 48, 32) }
        val container = FrameLayout(ctx).apply { addView(input, lp) }

        AlertDialog.Builder(ctx)
            .setTitle("🔑 Join with room code")
            .setMessage("Private rooms don't appear in the list. Ask the room's admin for its code — they approve your request.")
            .setView(container)
            .setPositiveButton("Find room") { _, _ ->
                lookUpRoomCode(input.text.toString().trim())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun lookUpRoomCode(code: String) {
        // Characters that are not allowed in a database key
        if (code.isEmpty() || code.any { it in ".#\$[]/" }) {
            // Checked before the path is built, so a bad code gets a message instead of a failed
            // or misdirected read.
            Toast.makeText(requireContext(), "That isn't a valid room code", Toast.LENGTH_SHORT).show()
            return
        }
        // Empty when signed out. The member check and the request read below then use the empty
        // uid.
        val uid = Firebase.auth.currentUser?.uid.orEmpty()
        database.child("prayerRooms/$code").get()
            .addOnSuccessListener { snap ->
                if (!isAdded) return@addOnSuccessListener
                // Read before the existence check, with the code itself as the fallback, so
                // messages stay readable for a room that has no name field.
                val name = snap.child("name").getValue(String::class.java) ?: code
                // The branches run in order: missing room, then open room, then existing member.
                // Only a gated room the user hasn't joined reaches the request path.
                when {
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
                            // Keeps the status, so a pending request offers "Cancel request"
                            .addOnSuccessListener(LookUpRoomCodeCallback(this, code))
                            .addOnCompleteListener {
                                // This runs whether or not the status read succeeded, so the join
                                // dialog opens even when the read fails.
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
        // Booleans order false before true, so the two descending keys put true values first.
        // Example: a favorite idle room at 900 m ranks above a non-favorite live room at 50 m,
        // which ranks above a non-favorite live room at 200 m.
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
        // The silent-zone warning comes before consent. "Listen anyway" re-enters with confirmed
        // set, which skips only this check, so consent is still asked if it was never given.
        if (room.isInSilentZone() && !confirmed) {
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
        // Asked once: "I Agree" saves consent_given, and later calls go straight to
        // startListeningTo. Cancelling saves nothing, so the question comes back next time.
        val consentGiven = prefs.getBoolean("consent_given", false)
        if (!consentGiven) {
            AlertDialog.Builder(requireContext())
                .setTitle("📢 Recording Consent")
                .setMessage(
                    "By listening to this broadcast you acknowledge that the prayer room " +
                        "may be capturing live audio.\n\nYou consent to receiving this audio stream."
                )
                .setPositiveButton("I Agree") { _, _ ->
                    prefs.edit().putBoolean("consent_given", true).apply()
                    startListeningTo(room)
                }
                .setNegativeButton("Cancel", null)
                .show()
        } else {
            startListeningTo(room)
        }
    }

    /**
     * Runs its checks in a fixed order and returns at the first failure. Only when all of them
     * pass does it record the room, save it to prefs, start the manager and show the bar. Any
     * exception is logged and shown as a toast instead of reaching the caller.
     */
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
            // Blocks listening to every room, not only the one being broadcast, while this user is
            // the active broadcaster. The isNotEmpty check keeps a signed-out user's empty uid
            // from matching an empty broadcaster id.
            if (currentUserId.isNotEmpty() && currentUserId == BroadcastFragment.activeBroadcasterId) {
                Log.d("RoomsFragment", "Current user is broadcasting, cannot listen to own broadcast")
                val mainActivity = activity as? MainTabActivity
                mainActivity?.showGlobalListeningBar("Cannot listen to your own broadcast")
                return
            }

            // Check if room is active (has broadcast)
            if (!room.isActive) {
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
                stopListening()
                return
            }

            Log.d("RoomsFragment", "Starting listener for room: ${room.id} (${room.name})")

            // Set before the manager starts, so a second tap on the same room returns at the
            // duplicate check even while startup is still in progress.
            activeListenRoomId = room.id

            // Also saved to prefs; stopListening writes both keys back as empty strings.
            prefs.edit()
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

    /**
     * Tears things down in order: the audio service, the manager, the local id, the saved prefs
     * keys and then the bar. An exception is logged, and the steps after it are skipped.
     */
    private fun stopListening() {
        try {
            Log.d("RoomsFragment", "Stopping listener (room: $activeListenRoomId)")
            // Stop the audio stream service
            AudioStreamService.stopListening(requireContext())
            liveManager.stopListening()
            activeListenRoomId = ""
            prefs.edit().putString("lastDiscoveredBroadcastId", "").putString("activeListenRoomId", "").apply()
            // Hide the bar
            val mainActivity = activity as? MainTabActivity
            mainActivity?.hideGlobalListeningBar()
        } catch (e: Exception) {
            Log.e("RoomsFragment", "Error stopping listener: ${e.message}", e)
        }
    }

    /**
     * Only asks for confirmation; performRoomDeletion does the work after DELETE is pressed.
     * Active rooms get an extra warning line.
     */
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
        // The chained callbacks below use this captured context instead of calling requireContext
        // when they fire. The chain reads the announcement, clears it if present, removes the join
        // requests and then removes the room.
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
                    // Only reached after the announcement removal has succeeded.
                    removeRoomNode(ctx, room)
                }
                return@addOnSuccessListener
            }
            // With no live announcement, the removal chain starts straight away.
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
        database.child("roomJoinRequests/${room.id}").removeValue()
            .addOnCompleteListener { removeRoomItself(ctx, room) }
    }

    private fun removeRoomItself(ctx: Context, room: PrayerRoom) {
        // Success and failure each end in a toast. The open rooms listener then drops the deleted
        // room from the list by itself.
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
        // CUSTOM shows its two stored angles. Any other stored name is looked up as a Method: a
        // recognised one shows the enum name, not its label, and a name fromNameOrNull doesn't
        // recognise is shown as "MWL".
        if (room.prayerCalcMethod == "CUSTOM") {
            return "Custom (${room.fajrAngle}°/${room.ishaAngle}°)"
        }
        return PrayerTimeCalculator.Method.fromNameOrNull(room.prayerCalcMethod)?.name ?: "MWL"
    }

    // ── Prayer-time settings (per room) ──────────────────────────────────────────

    /**
     * Per-room prayer-time calculator settings.
     *
     * "Preview" recomputes the day's times client-side with [PrayerTimeCalculator]
     * WITHOUT saving.
     *
     * "Save" writes the chosen method/angles to the room.
     */
    private fun showPrayerTimesDialog(room: PrayerRoom) {
        // Builds the form in code. The spinner lists every Method's label plus a trailing custom
        // entry, so a position equal to methods.size means CUSTOM, and Save maps positions back
        // the same way.
        val ctx = requireContext()
        val methods = PrayerTimeCalculator.Method.values()
        val labels = methods.map { it.label } + "Custom (set sun angles below)"

        // ── Build the form ──
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }

        val spinnerMethod = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, labels)
            // A stored CUSTOM selects the trailing entry. An unrecognised name gives -1 from
            // indexOfFirst, which coerceAtLeast turns into the first method.
            val initial = if (room.prayerCalcMethod == "CUSTOM")
                labels.lastIndex
            else
                methods.indexOfFirst { it.name == room.prayerCalcMethod }.coerceAtLeast(0)
            setSelection(initial)
        }

        // Local helper for the four numeric fields. Decimals are allowed, but the sign flag isn't
        // set, so the keypad offers no minus.
        fun numberField(initial: String): EditText =
            android.widget.EditText(ctx).apply {
                setText(initial)
                inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                        android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                setPadding(16, 12, 16, 12)
            }

        val etFajr = numberField(room.fajrAngle.toString())
        val etIsha = numberField(room.ishaAngle.toString())
        val etMaghrib = numberField(room.maghribAngle.toString())
        val etElev = numberField(room.elevationMeters.toString())

        val spinnerAsr = Spinner(ctx).apply {
            adapter = ArrayAdapter(
                ctx, android.R.layout.simple_spinner_dropdown_item,
                listOf("Standard — Shafi'i / Maliki / Hanbali (1×)", "Hanafi (2×)")
            )
            // A shadow factor of 2.0 or more selects Hanafi; anything below that, including 0,
            // selects Standard.
            setSelection(if (room.asrShadowFactor >= 2.0) 1 else 0)
        }

        val cbAutoQueue = android.widget.CheckBox(ctx).apply {
            text = "Fill the queue from these times automatically"
            isChecked = room.autoQueueFromPrayerTimes
        }

        val tvPreview = android.widget.TextView(ctx).apply {
            textSize = 14f
            setPadding(0, 16, 0, 0)
            setTextColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.text_primary))
        }

        fun label(text: String) = android.widget.TextView(ctx).apply {
            this.text = text
            textSize = 13f
            setTextColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.text_secondary))
            setPadding(0, 12, 0, 2)
        }

        container.addView(label("Calculation method"))
        container.addView(spinnerMethod)
        container.addView(label("Fajr — degrees sun is below horizon"))
        container.addView(etFajr)
        container.addView(label("Isha — degrees sun is below horizon"))
        container.addView(etIsha)
        container.addView(label("Maghrib — degrees below horizon (0.833 = sunset)"))
        container.addView(etMaghrib)
        container.addView(label("Asr shadow length"))
        container.addView(spinnerAsr)
        container.addView(label("Elevation above ground (metres)"))
        container.addView(etElev)
        container.addView(cbAutoQueue)
        container.addView(tvPreview)

        // ── Params read from the current form state ──
        fun currentParams() = currentParams(spinnerMethod, spinnerAsr, etElev, methods, etFajr, etIsha, etMaghrib)

        // These local wrappers pass the form's views to the member overloads, so the callbacks
        // below can read the form or redraw the preview with no arguments.
        fun refreshPreview() =
            refreshPreview(room, tvPreview, spinnerMethod, spinnerAsr, etElev, methods, etFajr, etIsha, etMaghrib)

        // Fills the preview once as the dialog opens.
        refreshPreview()

        // Selecting a named method pre-fills the custom angle fields
        // so the admin can tweak from a known-good baseline.
        spinnerMethod.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, pos: Int, id: Long) {
                // Positions below methods.size are named methods. The trailing custom entry leaves
                // the angle fields as they are, which keeps the admin's own values.
                if (pos < methods.size) {
                    val p = methods[pos].params
                    etFajr.setText(p.fajrAngle.toString())
                    etIsha.setText(p.ishaAngle.toString())
                    etMaghrib.setText(p.maghribAngle.toString())
                    refreshPreview()
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        val dlg = AlertDialog.Builder(ctx)
            .setTitle("🕐 Prayer Times: ${room.name}")
            .setView(android.widget.ScrollView(ctx).apply { addView(container) })
            .setNeutralButton("Preview") { _, _ -> } // overridden below so it doesn't close
            .setPositiveButton("Save") { _, _ ->
                val params = currentParams()
                // Uses the same position rule as the spinner: the trailing entry is saved as
                // CUSTOM.
                val idx = spinnerMethod.selectedItemPosition
                val updates = mapOf(
                    "prayerCalcMethod" to if (idx < methods.size) methods[idx].name else "CUSTOM",
                    "fajrAngle" to params.fajrAngle,
                    "ishaAngle" to params.ishaAngle,
                    "ishaMinutesAfterMaghrib" to (params.ishaMinutesAfterMaghrib ?: 0),
                    "maghribAngle" to params.maghribAngle,
                    "asrShadowFactor" to params.asrShadowFactor,
                    "elevationMeters" to params.elevationMeters,
                    "autoQueueFromPrayerTimes" to cbAutoQueue.isChecked
                )
                // updateChildren changes only the listed keys and leaves the room's other fields
                // alone. On success the queue fill is offered only when the auto-queue box is
                // ticked, using the same params that were saved.
                database.child("prayerRooms/${room.id}").updateChildren(updates)
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "Prayer-time settings saved", Toast.LENGTH_SHORT).show()
                        if (cbAutoQueue.isChecked) confirmFillQueue(room, params)
                    }
                    .addOnFailureListener {
                        Toast.makeText(ctx, "Failed: ${it.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()

        // Keep the dialog open on Preview so the admin can iterate.
        dlg.getButton(android.content.DialogInterface.BUTTON_NEUTRAL)?.setOnClickListener {
            // getButton only returns a button after show(), which is why this override comes after
            // it.
            refreshPreview()
        }
    }

    /**
     * Computes today's times for the room's coordinates in the device's default time zone and
     * sorts them into three groups. A time of 0 or less is unavailable, one at or before now has
     * passed, and the rest are offered. Example: at 14:00, a time of 05:10 is listed as passed and
     * one of 19:30 is offered.
     */
    fun confirmFillQueue(room: PrayerRoom, params: PrayerTimeCalculator.Params) {
        val times = PrayerTimeCalculator.compute(
            room.latitude, room.longitude, java.util.Calendar.getInstance(), TimeZone.getDefault(), params
        )
        val nowMs = System.currentTimeMillis()
        val fmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())

        // Only what's still ahead TODAY. Times already past or unavailable are
        // listed as skipped.
        val toAdd = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        times.asPrayerList().forEach { (name, ms) ->
            when {
                ms <= 0 -> skipped.add("$name — not available at this latitude")
                ms <= nowMs -> skipped.add("$name ${fmt.format(java.util.Date(ms))} — already passed today")
                else -> toAdd.add("$name  ${fmt.format(java.util.Date(ms))}")
            }
        }

        // An empty list covers both passed and unavailable times, and nothing is written in that
        // case.
        if (toAdd.isEmpty()) {
            AlertDialog.Builder(requireContext())
                .setTitle("Nothing left to add today")
                .setMessage("Every prayer for today has already passed.\n\nTomorrow's will be added automatically by the daily job.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        val msg = buildString {
            append("Add these to the queue now?\n\n")
            toAdd.forEach { append("  • $it\n") }
            if (skipped.isNotEmpty()) {
                append("\nSkipped:\n")
                skipped.forEach { append("  • $it\n") }
            }
            append("\nThe daily job keeps this topped up from now on.")
        }

        // Confirming recomputes the times in fillQueueFromPrayerTimes instead of reusing this
        // list, so the queue callback works from a fresh calculation.
        AlertDialog.Builder(requireContext())
            .setTitle("🕐 Fill queue for today")
            .setMessage(msg)
            .setPositiveButton("Add ${toAdd.size}") { _, _ ->
                fillQueueFromPrayerTimes(room, params)
            }
            .setNegativeButton("Not now", null)
            .show()
    }

    private fun fillQueueFromPrayerTimes(room: PrayerRoom, params: PrayerTimeCalculator.Params) {
        val times = PrayerTimeCalculator.compute(
            room.latitude, room.longitude, java.util.Calendar.getInstance(),
            java.util.TimeZone.getDefault(), params,
        )
        // When signed out, nothing is read or written.
        val uid = Firebase.auth.currentUser?.uid ?: return
        val queueRef = database.child("prayerRooms/${room.id}/prayerQueue")
        // Reads the queue once, then adds the prayers still ahead and not already queued, in the
        // entry schema the queue sheet reads. Nothing is written if the read fails.
        queueRef.get().addOnSuccessListener(FillQueueCallback(times, this, queueRef, uid))
    }

    /**
     * The labels are built once, and a click is dispatched by matching the chosen text. Matching
     * by text is needed because the list's positions shift when the access, silent-zone, admin and
     * delete entries are added for the primary admin only.
     */
    private fun showManageDialog(room: PrayerRoom) {
        val soundPolicyLabel = if (room.broadcastPolicy == "proximity")
            "Open (start ${room.broadcastStartRadius}m)" else "Admin only"
        val queuePolicyLabel = when (room.queuePolicy) {
            "proximity" -> "Open within ${room.effectiveQueueRadius()}m"
            "public" -> "Public"; else -> "Admin only"
        }
        val prayerTimesLabel = "🕐 Prayer Times: ${prayerMethodLabel(room)}"
        val hasActiveAnnouncement = room.activeAnnouncement() != null
        val announcementLabel = if (hasActiveAnnouncement) "📢 Edit Announcement" else "📢 Set Announcement"
        val suspendLabel = if (room.isCurrentlyDisabled) "🔓 Lift Suspension" else "🚫 Suspend Room"
        val curUid = Firebase.auth.currentUser?.uid ?: ""

        // Only the uid in room.admin counts as primary. Other admins get the shorter list, without
        // access, silent zone, admin management or deletion.
        val isPrimaryAdmin = curUid == room.admin
        val options = mutableListOf(
            "✏️ Edit Room Details",
            "📡 Broadcast Policy: $soundPolicyLabel",
            "📋 Queue Policy: $queuePolicyLabel",
            prayerTimesLabel,
            suspendLabel,
            announcementLabel,
        )
        val accessLabel = "🔐 Access: ${RoomAccess.label(room.access)}"
        val silentLabel = "🔇 Silent Zone: ${if (room.silentRadius > 0) "${room.silentRadius}m" else "Off"}"
        if (isPrimaryAdmin) {
            options.add(accessLabel)
            options.add(silentLabel)
        }
        options.add("👥 Members & Requests")
        options.add("🔗 Share Room")
        options.add("🖥️ Show as Room Display")
        if (isPrimaryAdmin) {
            options.add("👥 Manage Admins")
            options.add("🗑️ Delete Room")
        }

        AlertDialog.Builder(requireContext())
            .setTitle("⚙️ Manage: ${room.name}")
            .setItems(options.toTypedArray()) { _, which ->
                when (options[which]) {
                    "✏️ Edit Room Details" -> showEditDialog(room)
                    "📡 Broadcast Policy: $soundPolicyLabel" -> showPolicyDialog(room)
                    "📋 Queue Policy: $queuePolicyLabel" -> showQueuePolicyDialog(room)
                    prayerTimesLabel -> showPrayerTimesDialog(room)
                    suspendLabel -> showSuspendDialog(room)
                    announcementLabel -> showAnnouncementDialog(room)
                    accessLabel -> showAccessDialog(room)
                    silentLabel -> showSilentZoneDialog(room)
                    "👥 Members & Requests" -> showMembersDialog(room)
                    "🔗 Share Room" -> shareRoom(room)
                    "🖥️ Show as Room Display" -> RoomDisplayActivity.start(requireContext(), room.id)
                    "👥 Manage Admins" -> showManageAdminsDialog(room)
                    "🗑️ Delete Room" -> deleteRoom(room)
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    // --- Access, membership and approval -----------------------------------

    /**
     * The room's own quiet radius: phones this close to the room never play
     * its broadcast automatically; they get a quiet notification instead.
     */
    private fun showSilentZoneDialog(room: PrayerRoom) {
        // The field is digits-only, so a negative value can't be typed; the save step still checks
        // for one.
        val ctx = requireContext()
        val input = android.widget.EditText(ctx).apply {
            hint = "Metres, e.g. 30 (0 = off)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(room.silentRadius.toString())
            minimumHeight = 48
            setPadding(10, 10, 10, 10); textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }
        val container = android.widget.FrameLayout(ctx).apply {
            addView(input, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(48, 32, 48, 32) })
        }
        AlertDialog.Builder(ctx)
            .setTitle("🔇 Silent Zone: ${room.name}")
            .setMessage(
                "Phones within this distance of the room never play its broadcast " +
                    "automatically — people inside already hear the adzan, and many " +
                    "phones replaying it cause echo and feedback. They get a quiet " +
                    "notification instead and can still choose to listen.\n\n" +
                    "Cover the building itself, e.g. 20–50 m. It must stay below " +
                    "the broadcast radius (${room.broadcastRadius} m). 0 turns it off."
            )
            .setView(container)
            .setPositiveButton("Save") { _, _ ->
                val metres = input.text.toString().trim().toIntOrNull()
                // Example with broadcastRadius 200: 150 is saved, 0 is saved and switches the zone
                // off, 200 or more is refused, and blank input gets the distance message.
                when {
                    metres == null || metres < 0 -> Toast.makeText(
                        ctx, "Enter a distance in metres (0 = off)", Toast.LENGTH_LONG,
                    ).show()
                    metres >= room.broadcastRadius -> Toast.makeText(
                        ctx,
                        "The silent zone must be smaller than the broadcast radius (${room.broadcastRadius} m)",
                        Toast.LENGTH_LONG,
                    ).show()
                    else -> database.child("prayerRooms/${room.id}/silentRadius").setValue(metres)
                        .addOnSuccessListener {
                            Toast.makeText(
                                ctx,
                                if (metres == 0) "Silent zone switched off"
                                else "Silent zone set to ${metres}m",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                        .addOnFailureListener {
                            Toast.makeText(ctx, "Could not save: ${it.message}", Toast.LENGTH_LONG).show()
                        }
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** Open, members-only, or private. */
    private fun showAccessDialog(room: PrayerRoom) {
        // choices and labels are parallel arrays. An access value that isn't in choices gives -1,
        // which coerceAtLeast turns into Public as the preselected item.
        val choices = arrayOf("public", "members", "private")
        val labels = arrayOf(
            "🌐 Public — anyone in range hears broadcasts",
            "🔒 Members only — listed; people ask to join and an admin approves",
            "🙈 Private — hidden; found with the room code, admin approves. Test here without disturbing anyone",
        )
        AlertDialog.Builder(requireContext())
            .setTitle("🔐 Who receives \"${room.name}\"")
            .setSingleChoiceItems(labels, choices.indexOf(room.access).coerceAtLeast(0)) { dialog, which ->
                dialog.dismiss()
                val chosen = choices[which]
                // Choosing the current access writes nothing.
                if (chosen == room.access) return@setSingleChoiceItems
                // The dialog can outlive the fragment's attachment; without a context, nothing is
                // written.
                val ctx = context ?: return@setSingleChoiceItems
                database.child("prayerRooms/${room.id}/access").setValue(chosen)
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "Access set to ${RoomAccess.label(chosen)}", Toast.LENGTH_LONG).show()
                    }
                    .addOnFailureListener {
                        Toast.makeText(ctx, "Could not change access: ${it.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** Browse members and resolve join requests. */
    private fun showMembersDialog(room: PrayerRoom) {
        // Reads all of the room's join requests once. The list is built only while the fragment is
        // still added.
        database.child("roomJoinRequests/${room.id}").get()
            .addOnSuccessListener { snap -> if (isAdded) showMembersList(room, snap) }
            // On a failed read, tell the admin, then show the list without requests.
            .addOnFailureListener {
                if (isAdded) {
                    Toast.makeText(requireContext(),
                        "Could not load join requests: ${it.message}", Toast.LENGTH_LONG).show()
                    showMembersList(room, null)
                }
            }
    }

    /**
     * Build the members list: pending join requests first, then the room's
     * non-admin members sorted by display name.
     */
    private fun showMembersList(room: PrayerRoom, requestsSnap: DataSnapshot?) {
        // The list has two sources: the request snapshot gives display names and pending uids, and
        // room.members gives the approved members. A request counts as pending only when its
        // status is "pending" and members doesn't already hold true for that uid.
        val uids = mutableListOf<String>()
        val names = mutableMapOf<String, String>()
        val pendingUids = mutableListOf<String>()
        requestsSnap?.children?.forEach { req ->
            val uid = req.key ?: return@forEach
            req.child("name").getValue(String::class.java)?.let { names[uid] = it }
            if (req.child("status").getValue(String::class.java) == "pending" &&
                room.members[uid] != true
            ) {
                pendingUids.add(uid)
            }
        }
        // Members are the `members` entries set to true, admins excluded.
        uids += room.members.filter { it.value }.keys.filter { !room.isAdminUid(it) }
            .sortedBy { names[it] ?: shortUid(it) }

        // labels and actions are parallel lists, so the row at position which runs actions[which].
        // Note rows get empty actions to keep the two lists in step. Names come from the requests,
        // or from shortUid when there is none.
        val labels = mutableListOf<String>()
        val actions = mutableListOf<() -> Unit>()
        // A public room gets a note row first, because membership only takes effect once access is
        // gated.
        if (!room.isGated) {
            labels += "ℹ️ Room is public — membership applies once Access is Members only or Private"
            actions += {}
        }
        pendingUids.forEach { uid ->
            labels += "⏳ ${names[uid] ?: shortUid(uid)} — tap to approve or decline"
            actions += { reviewJoinRequest(room, uid, names[uid] ?: shortUid(uid)) }
        }
        uids.forEach { uid ->
            labels += "✅ ${names[uid] ?: shortUid(uid)}"
            actions += { confirmRemoveMember(room, uid, names[uid] ?: shortUid(uid)) }
        }
        // Example: with no requests and no non-admin members, only the note rows appear.
        if (pendingUids.isEmpty() && uids.isEmpty()) {
            labels += "No members or requests yet. Admins are always members."
            actions += {}
        }
        // The title counts only non-admin members and pending requests, for example "2 member(s),
        // 1 pending".
        AlertDialog.Builder(requireContext())
            .setTitle("👥 ${room.name}: ${uids.size} member(s), ${pendingUids.size} pending")
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .setPositiveButton("Done", null).show()
    }

    private fun reviewJoinRequest(room: PrayerRoom, uid: String, name: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("⏳ $name wants to join")
            .setMessage(
                "Approving lets $name hear \"${room.name}\"'s broadcasts and see its queue.\n" +
                    "\nUser ID: ${shortUid(uid)}"
            )
            .setPositiveButton("Approve") { _, _ -> decideJoinRequest(room, uid, name, true) }
            .setNegativeButton("Decline") { _, _ -> decideJoinRequest(room, uid, name, false) }
            .setNeutralButton("Later", null)
            .show()
    }

    /**
     * A single multi-path updateChildren at the root, so the status, the decision time and, on
     * approval, the membership flag are written together or not at all. Example: approving uid u
     * for room r sets roomJoinRequests/r/u/status to approved, sets its decidedAt, and sets
     * prayerRooms/r/members/u to true.
     */
    private fun decideJoinRequest(room: PrayerRoom, uid: String, name: String, approve: Boolean) {
        val ctx = context ?: return
        val updates = mutableMapOf<String, Any>(
            "roomJoinRequests/${room.id}/$uid/status" to if (approve) "approved" else "declined",
            "roomJoinRequests/${room.id}/$uid/decidedAt" to System.currentTimeMillis(),
        )
        // Approval additionally grants membership.
        if (approve) updates["prayerRooms/${room.id}/members/$uid"] = true
        database.updateChildren(updates)
            .addOnSuccessListener {
                Toast.makeText(
                    ctx,
                    if (approve) "✅ $name approved" else "Declined $name",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            .addOnFailureListener { e ->
                Toast.makeText(ctx, "Could not save the decision: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    /**
     * A null value in updateChildren deletes that path, so the membership and the request node are
     * removed in one write.
     */
    private fun confirmRemoveMember(room: PrayerRoom, uid: String, name: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("Remove $name?")
            .setMessage("$name will stop receiving \"${room.name}\"'s broadcasts. They can ask to join again.")
            .setPositiveButton("Remove") { _, _ ->
                val ctx = context ?: return@setPositiveButton
                // Clearing the request too lets the member ask to join again.
                database.updateChildren(
                    mapOf(
                        "prayerRooms/${room.id}/members/$uid" to null,
                        "roomJoinRequests/${room.id}/$uid" to null,
                    )
                )
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "Removed $name", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(ctx, "Could not remove: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Sends the announcement straight to WhatsApp (regular or Business) when
     * one of them is installed; otherwise opens the system share sheet.
     */
    internal fun shareAnnouncementToWhatsApp(room: PrayerRoom, announcement: String) {
        // The message holds the room name, the announcement text and a link built from
        // ROOM_LINK_BASE and the room id.
        val ctx = context ?: return
        val link = "$ROOM_LINK_BASE${room.id}"
        val message = "📢 ${room.name}\n\n$announcement\n\n$link"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        // startActivity throws ActivityNotFoundException when the package isn't installed. The
        // loop then moves to the next package, and it returns on the first one that starts.
        for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            try {
                startActivity(Intent(send).setPackage(pkg))
                return
            } catch (e: ActivityNotFoundException) {
                // Not this package — try the next carrier.
            }
        }
        // WhatsApp isn't installed: the system picker still carries the message.
        startActivity(Intent.createChooser(send, "Share announcement"))
        Toast.makeText(ctx, "WhatsApp isn't installed here", Toast.LENGTH_SHORT).show()
    }

    /** Copies the room code to the clipboard and shares a link plus
     *  instructions for joining with the code. */
    private fun shareRoom(room: PrayerRoom) {
        // The clipboard gets only the room id. The shared text carries a link, the in-app path to
        // the join-with-code dialog and, for gated rooms, a note about approval.
        val ctx = requireContext()
        // The clipboard gets the plain code.
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.setPrimaryClip(ClipData.newPlainText("toa_room_code", room.id))
        // The link opens the room in the app; the plain-text instructions
        // below describe joining with the code inside the app.
        val link = "$ROOM_LINK_BASE${room.id}"
        val text = "\"${room.name}\" on Toa — prayer times and jamaah.\n\n" +
            "$link\n" +
            "In Toa: Rooms → 🔑 Join with code → ${room.id}" +
            if (room.isGated) "\n\nIt's a members-only room, so an admin approves each request." else ""
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                },
                "Share room",
            )
        )
        Toast.makeText(ctx, "📎 Room code copied", Toast.LENGTH_SHORT).show()
    }

    /**
     * Room-specific suspension via isDisabled + disabledUntil + disabledReason
     * fields on the prayerRooms node. Shows a reason field and an optional
     * expiry picker when suspending; clears all suspension fields when lifting.
     */
    private fun showSuspendDialog(room: PrayerRoom) {
        // ── Lift suspension (no dialog needed) ──────────────────────────
        if (room.isCurrentlyDisabled) {
            // Lifting resets all three fields at once, without a dialog.
            database.child("prayerRooms/${room.id}")
                .updateChildren(mapOf(
                    "isDisabled"     to false,
                    "disabledUntil"  to 0L,
                    "disabledReason" to "",
                ))
                .addOnSuccessListener {
                    Toast.makeText(requireContext(), "✅ Room suspension lifted", Toast.LENGTH_SHORT).show()
                }
                .addOnFailureListener { e ->
                    Toast.makeText(requireContext(), "Failed to lift suspension: ${e.message}", Toast.LENGTH_LONG).show()
                }
            return
        }

        // ── Suspend with reason + optional expiry ────────────────────────
        val ctx = requireContext()

        val etReason = EditText(ctx).apply {
            hint = "Reason for suspension (optional)"
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }

        // 0 = indefinite; otherwise the end of the picked day
        var suspendUntilMs = 0L
        val dateFmt = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
        val btnPickDate = Button(ctx).apply {
            text = "📅 Indefinite (tap to set expiry)"
            setBackgroundColor(Color.parseColor("#f5f5f5"))
            setTextColor(Color.parseColor("#333333"))
        }
        btnPickDate.setOnClickListener {
            val cal = Calendar.getInstance()
            // Picking a day sets the time to 23:59:59 local time, so the suspension covers the
            // whole chosen day. The callback writes into the captured suspendUntilMs, which
            // Suspend reads.
            DatePickerDialog(ctx, { _, y, m, d ->
                cal.set(y, m, d, 23, 59, 59)
                suspendUntilMs = cal.timeInMillis
                btnPickDate.text = "📅 Until ${dateFmt.format(cal.time)}"
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(TextView(ctx).apply { text = "Reason:" })
            addView(etReason)
            addView(TextView(ctx).apply {
                text = "Suspend until:"
                setPadding(0, 8, 0, 4)
            })
            addView(btnPickDate)
        }
        AlertDialog.Builder(ctx)
            .setTitle("🚫 Suspend Room: ${room.name}")
            .setMessage("The room will be unavailable for broadcasts and queue entries while suspended.")
            .setView(layout)
            .setPositiveButton("Suspend") { _, _ ->
                val reason = etReason.text.toString().trim()
                // Writes the reason, which may be empty, and the end time, where 0 means
                // indefinite.
                database.child("prayerRooms/${room.id}")
                    .updateChildren(mapOf(
                        "isDisabled"     to true,
                        "disabledUntil"  to suspendUntilMs,
                        "disabledReason" to reason,
                    ))
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "🚫 Room suspended", Toast.LENGTH_SHORT).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showAnnouncementDialog(room: PrayerRoom) {
        val ctx = requireContext()
        // The announcement returned by activeAnnouncement pre-fills the field and decides whether
        // a Clear button appears.
        val current = room.activeAnnouncement()

        val etAnnouncement = EditText(ctx).apply {
            hint = "Announcement text…"
            minLines = 3
            maxLines = 6
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
            if (current != null) setText(current)
        }

        // A stored expiry of 0 or less is treated as no expiry.
        var expiryMs = if (room.announcementExpiry > 0L) room.announcementExpiry else 0L
        val dateFmt = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
        val btnPickExpiry = Button(ctx).apply {
            text = if (expiryMs > 0L) "📅 Expires ${dateFmt.format(Date(expiryMs))}" else "📅 No expiry (tap to set)"
            setBackgroundColor(Color.parseColor("#f5f5f5"))
            setTextColor(Color.parseColor("#333333"))
        }
        btnPickExpiry.setOnClickListener {
            val cal = Calendar.getInstance()
            // The picker opens on the current expiry when there is one, and on today otherwise.
            if (expiryMs > 0L) cal.timeInMillis = expiryMs
            DatePickerDialog(ctx, { _, y, m, d ->
                cal.set(y, m, d, 23, 59, 59)
                expiryMs = cal.timeInMillis
                btnPickExpiry.text = "📅 Expires ${dateFmt.format(cal.time)}"
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(etAnnouncement)
            addView(TextView(ctx).apply { text = "Expires:"; setPadding(0, 8, 0, 4) })
            addView(btnPickExpiry)
        }

        AlertDialog.Builder(ctx)
            .setTitle("📢 Room Announcement")
            .setView(layout)
            .setPositiveButton("Save") { _, _ ->
                val text = etAnnouncement.text.toString().trim()
                database.child("prayerRooms/${room.id}")
                    .updateChildren(mapOf("announcement" to text, "announcementExpiry" to expiryMs))
                    // Offers to share the new announcement outside the app; blank text is told as cleared.
                    .addOnSuccessListener(AnnouncementBuilderCallback(text, ctx, this, room))
            }
            .setNegativeButton("Cancel", null)
            .also { builder ->
                if (current != null) {
                    // Clear writes an empty announcement and a 0 expiry. It is only offered when
                    // an announcement is active.
                    builder.setNeutralButton("Clear") { _, _ ->
                        database.child("prayerRooms/${room.id}")
                            .updateChildren(mapOf("announcement" to "", "announcementExpiry" to 0L))
                    }
                }
            }
            .show()
    }

    // A user ID is plausible when it is 20–40 characters, all letters or digits.
    internal fun isPlausibleUid(uid: String): Boolean =
        uid.length in 20..40 && uid.all { it.isLetterOrDigit() }

    /**
     * The checks run in order, and the first match gives the message. Examples: "" gets the empty
     * message, "a@b" the email one, "ab-12" the other-characters one, and a short all-alphanumeric
     * value such as "abc123" the final one.
     */
    internal fun uidRejectReason(uid: String): String = when {
        uid.isEmpty() -> "No UID provided — ask the user to tap “Copy My UID” and paste it here"
        uid.contains('@') -> "That looks like an email address. Toa needs the Firebase UID — ask them to tap “Copy My UID”"
        !uid.all { it.isLetterOrDigit() } -> "A UID contains only letters and digits — that value has other characters in it"
        else -> "That doesn't look like a Firebase UID (expected about 28 letters and digits)"
    }

    /**
     * The "make X an admin of THIS room" QR flow. Only a person's Toa account
     * QR is accepted here; a room QR gets a clear "no".
     */
    private fun onAdminQrScanned(room: PrayerRoom, contents: String?) {
        // The context is taken first, so a scan that lands after detach does nothing.
        val ctx = context ?: return
        // A null result, as ScanContract gives when no code was read, ends quietly.
        if (contents == null) return
        // Room links are checked first, so a room QR gets its own guidance instead of the generic
        // not-an-account message.
        if (QrCodes.isRoomLink(contents)) {
            Toast.makeText(ctx, "That's a room's QR. On the other device open Settings → Show my account QR, and scan that.", Toast.LENGTH_LONG).show()
            return
        }
        val account = QrCodes.parseAccount(contents)
        if (account == null) {
            Toast.makeText(ctx, "That isn't a Toa account QR", Toast.LENGTH_LONG).show()
            return
        }
        // An existing admin is reported by name, or by short uid when the name is blank, and
        // nothing is written.
        if (room.isAdminUid(account.uid)) {
            Toast.makeText(ctx, "${account.name.ifBlank { shortUid(account.uid) }} is already an admin here", Toast.LENGTH_SHORT).show()
            return
        }
        // With a name, the dialog shows it above the short uid; without one, it shows only the
        // short uid.
        val who = if (account.name.isNotBlank()) "${account.name}\n(${shortUid(account.uid)})" else shortUid(account.uid)
        AlertDialog.Builder(ctx)
            .setTitle("Make an admin of ${room.name}?")
            .setMessage("$who\n\nThey'll be able to manage the queue and announcements and broadcast. They won't be able to delete the room or change its admins.")
            .setPositiveButton("Make admin") { _, _ ->
                database.child("prayerRooms/${room.id}/admins/${account.uid}")
                    .setValue(true)
                    .addOnSuccessListener(AdminAddedCallback(this, ctx))
                    .addOnFailureListener { e ->
                        if (isAdded) Toast.makeText(ctx, "Failed to add admin: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showManageAdminsDialog(room: PrayerRoom) {
        val ctx = requireContext()
        // Reads the admins node once and hands the snapshot to ManageAdminsHandler together with
        // this room.
        database.child("prayerRooms/${room.id}/admins").get()
            .addOnSuccessListener(ManageAdminsHandler(ctx, room, this))
    }

    /**
     * Reads the trimmed text of the first clipboard item.
     * Returns "" if the clipboard has nothing readable.
     */
    internal fun readUidFromClipboard(ctx: Context): String {
        // Returns "" when the clipboard service, the clip or its first item's text is missing.
        // coerceToText turns a non-text item into text where it can.
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return ""
        return cm.primaryClip?.getItemAt(0)?.coerceToText(ctx)?.toString()?.trim().orEmpty()
    }

    private fun showPolicyDialog(room: PrayerRoom) {
        val options = arrayOf(
            "🔒 Admin only — only you can broadcast",
            "📡 Open (proximity) — anyone within custom range can broadcast"
        )

        // Any policy other than "proximity" preselects Admin only.
        val currentIdx = if (room.broadcastPolicy == "proximity") 1 else 0

        AlertDialog.Builder(requireContext())
            .setTitle("Broadcast Policy")
            .setSingleChoiceItems(options, currentIdx) { d, which ->
                if (which == 1) {
                    // Proximity — ask for radius (meters)
                    showRadiusInputDialog(room)
                } else {
                    // Admin only
                    database.child("prayerRooms/${room.id}/broadcastPolicy")
                        .setValue("admin_only")
                        .addOnSuccessListener(PolicyUpdatedCallback(this))
                }
                // The choice dialog closes in both cases. The proximity policy is written only if
                // the radius dialog that follows is confirmed.
                d.dismiss()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showRadiusInputDialog(room: PrayerRoom) {
        val input = EditText(requireContext())
        input.hint = "Start radius in meters (e.g., 10, 50, 500)"
        input.inputType = android.text.InputType.TYPE_CLASS_NUMBER
        input.setText(room.broadcastStartRadius.toString())
        input.minimumHeight = 48
        input.setPadding(10, 10, 10, 10)
        input.gravity = android.view.Gravity.CENTER_VERTICAL
        input.textSize = 16f
        input.setBackgroundResource(R.drawable.edit_text_border)
        
        val container = FrameLayout(requireContext())
        val params = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER
        )
        params.setMargins(64, 64, 64, 64)
        container.addView(input, params)

        AlertDialog.Builder(requireContext())
            .setTitle("📡 Set Start Radius")
            .setMessage("Users within this distance can start a broadcast")
            .setView(container)
            .setPositiveButton("✅ Set") { _, _ ->
                val radiusStr = input.text.toString().trim()
                // Blank or unreadable input falls back to the room's current start radius, and
                // only blank input gets a toast about it. Policy and radius go in one update, so
                // proximity is never saved without a radius.
                val radius = radiusStr.toIntOrNull() ?: room.broadcastStartRadius
                
                if (radiusStr.isEmpty()) {
                    Toast.makeText(requireContext(), "Using default: ${room.broadcastStartRadius}m", Toast.LENGTH_SHORT).show()
                }

                database.child("prayerRooms/${room.id}").updateChildren(
                    mapOf(
                        "broadcastPolicy" to "proximity",
                        "broadcastStartRadius" to radius
                    )
                ).addOnSuccessListener(RadiusPolicyCallback(this, radius))
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Reuses the room registration layout for editing, pre-filled from room.
     */
    private fun showEditDialog(room: PrayerRoom) {
        val dialogView = LayoutInflater.from(requireContext())
            .inflate(R.layout.dialog_register_room, null)

        val etRoomName        = dialogView.findViewById<EditText>(R.id.etRoomName)
        val etAddress         = dialogView.findViewById<EditText>(R.id.etAddress)
        val etLat             = dialogView.findViewById<EditText>(R.id.etLat)
        val etLng             = dialogView.findViewById<EditText>(R.id.etLng)
        val etRadius          = dialogView.findViewById<EditText>(R.id.etRadius)
        val etQueueRadius     = dialogView.findViewById<EditText>(R.id.etQueueRadius)
        val etStartRadius     = dialogView.findViewById<EditText>(R.id.etStartRadius)

        etRoomName.setText(room.name)
        etAddress.setText(room.address)
        etLat.setText("%.6f".format(Locale.US, room.latitude))
        etLng.setText("%.6f".format(Locale.US, room.longitude))
        etRadius.setText(room.broadcastRadius.toString())
        // A queueRadius of 0 or less shows as blank.
        etQueueRadius.setText(if (room.queueRadius > 0) room.queueRadius.toString() else "")
        etStartRadius.setText(room.broadcastStartRadius.toString())
        
        // Wire up Map Picker in edit dialog
        dialogView.findViewById<View>(R.id.btnUseCurrentLocation)?.visibility = View.VISIBLE
        // Fills the coordinates from the last known fix, but only when fine location is already
        // granted; without it, the tap does nothing.
        dialogView.findViewById<View>(R.id.btnUseCurrentLocation)?.setOnClickListener {
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient.lastLocation.addOnSuccessListener(EditRoomLocationCallback(etLat, etLng))
            }
        }
        dialogView.findViewById<Button>(R.id.btnPickFromMap)?.visibility = View.VISIBLE
        dialogView.findViewById<Button>(R.id.btnPickFromMap)?.setOnClickListener {
            showMapPickerDialog(etLat, etLng, etRadius)
        }

        AlertDialog.Builder(requireContext())
            .setTitle("Edit Room")
            .setView(dialogView)
            .setPositiveButton("Save") { _, _ ->
                val newName        = etRoomName.text.toString().trim()
                val newAddress     = etAddress.text.toString().trim()
                // Each unreadable number keeps the room's current value, except the queue radius,
                // where blank falls back to the new broadcast radius. Example: a broadcast radius
                // of 300 with a blank queue field saves queueRadius 300.
                val newLat         = etLat.text.toString().toDoubleOrNull() ?: room.latitude
                val newLng         = etLng.text.toString().toDoubleOrNull() ?: room.longitude
                val newRadius      = etRadius.text.toString().toIntOrNull() ?: room.broadcastRadius
                val newQueue       = etQueueRadius.text.toString().toIntOrNull() ?: newRadius
                val newStart       = etStartRadius.text.toString().toIntOrNull() ?: room.broadcastStartRadius

                // The dialog has already closed by this point, so an empty name only gets a toast
                // and nothing is saved.
                if (newName.isEmpty()) {
                    Toast.makeText(requireContext(), "Name cannot be empty", Toast.LENGTH_SHORT).show()
                    return@setPositiveButton
                }

                database.child("prayerRooms/${room.id}").updateChildren(
                    mapOf(
                        "name"                 to newName,
                        "address"              to newAddress,
                        "latitude"             to newLat,
                        "longitude"            to newLng,
                        "broadcastRadius"      to newRadius,
                        "queueRadius"          to newQueue,
                        "broadcastStartRadius" to newStart
                    )
                ).addOnSuccessListener(RoomUpdatedToast(this))
                 .addOnFailureListener { e ->
                     Toast.makeText(requireContext(), "Save failed: ${e.message}", Toast.LENGTH_SHORT).show()
                 }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    // ── Map Picker (WebView) ──

    private fun showMapPickerDialog(
        etLat: EditText,
        etLng: EditText,
        etRadius: EditText? = null
    ) {
        // The picker is 65% of the screen height, in pixels.
        val dialogHeight = (resources.displayMetrics.heightPixels * 0.65).toInt()

        // JavaScript and DOM storage are turned on for the map page, which is loaded from the
        // app's assets.
        val webView = WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setAllowFileAccess(true)
            settings.setAllowFileAccessFromFileURLs(false)
            settings.setAllowUniversalAccessFromFileURLs(false)
            settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            webChromeClient = MapPickerChromeClient()
            webViewClient = MapPickerWebViewClient(etLat, etLng, this@RoomsFragment, etRadius)
        }

        // Exposed to the page as the "Android" object. Methods marked @JavascriptInterface are
        // called on a WebView background thread, which is why setCoords posts its field updates to
        // the UI thread.
        webView.addJavascriptInterface(object {
            @JavascriptInterface
            fun setCoords(lat: Double, lng: Double) {
                activity?.runOnUiThread {
                    etLat.setText("%.6f".format(Locale.US, lat))
                    etLng.setText("%.6f".format(Locale.US, lng))
                }
            }

            @JavascriptInterface
            fun requestLocation() {
                if (ActivityCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    fusedLocationClient.lastLocation.addOnSuccessListener(MapPickerLocationHandler(webView, this@RoomsFragment))
                } else {
                    // onRequestPermissionsResult answers the page after a grant
                    mapPickerAwaitingLocation = webView
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
                }
            }
        }, "Android")

        webView.loadUrl("file:///android_asset/map.html")

        // Radius edits are passed on to the map page
        etRadius?.addTextChangedListener(MapPickerRadiusWatcher(webView))

        // The container is sized to the picker height, and the WebView fills it.
        val container = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight)
            webView.layoutParams = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT
            )
            addView(webView)
        }

        // Confirm and Cancel both destroy the WebView. The coordinates are already in the fields,
        // because setCoords writes them whenever the page calls it.
        val dialog = AlertDialog.Builder(requireContext())
            .setTitle("📍 Tap map to pick location")
            .setView(container)
            .setPositiveButton("✅ Confirm") { _, _ -> webView.destroy() }
            .setNegativeButton("Cancel") { _, _ -> webView.destroy() }
            .create()

        dialog.setOnShowListener(onMapPickerShown(dialog, dialogHeight, container))
        dialog.show()
    }

    // The map picker asked for location: after a grant, answer its page and reload the list with a fix
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Ignores other request codes and any denied or empty result. firstOrNull covers the empty
        // array that an interrupted request delivers.
        if (requestCode != LOCATION_PERMISSION_REQUEST || grantResults.firstOrNull() != PackageManager.PERMISSION_GRANTED) return
        // A waiting map page gets the fix now and the reference is dropped. The room list then
        // reloads, since a location may now be available.
        mapPickerAwaitingLocation?.let { fusedLocationClient.lastLocation.addOnSuccessListener(MapPickerLocationHandler(it, this)) }
        mapPickerAwaitingLocation = null
        fetchLocationAndLoadRooms()
    }

    // Forces the dialog window and the map's container to the picker height, as the Broadcast tab's picker does
    private fun onMapPickerShown(dialog: AlertDialog, dialogHeight: Int, container: FrameLayout) =
        DialogInterface.OnShowListener {
            // The window only exists once the dialog is shown, which is why this runs from the
            // show listener.
            dialog.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight)
            container.layoutParams.height = dialogHeight
            container.requestLayout()
        }

    /**
     * Shows the queue bottom sheet for the given room.
     */
    private fun showQueueSheet(room: PrayerRoom) {
        // An empty uid is passed when signed out. The sheet is shown with childFragmentManager, so
        // it belongs to this fragment.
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
                    // Admin only and Public write the policy straight away; the proximity choice
                    // waits for a radius.
                    0 -> database.child("prayerRooms/${room.id}/queuePolicy").setValue("admin_only")
                        .addOnSuccessListener { Toast.makeText(requireContext(),
                            "Queue is now admin only", Toast.LENGTH_SHORT).show() }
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
        // Used as both the pre-fill and the fallback: the room's queueRadius when it is above 0,
        // and its broadcastRadius otherwise. Example: queueRadius 0 with broadcastRadius 250 gives
        // 250, which is also what gets saved if the field is left blank.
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
                val newRadius = radiusStr.toIntOrNull() ?: defaultRadius
                // Policy and radius are written together, so proximity is saved along with its
                // radius.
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

    /**
     * Runs at the end of every render. Geofences cover only rooms the user can receive, and
     * entering one auto-starts the stream when the room is live and autoplay is on. Location
     * updates are restarted here. Each fix updates currentLocation and the distances of the rooms
     * now in the list, while which rooms are listed, and their order, change only on the next
     * render.
     */
    private fun setupGeofences() {
        try {
            // Returns without setting geofences until onViewCreated has created the manager.
            if (!::geofenceManager.isInitialized) return
            val uid = Firebase.auth.currentUser?.uid ?: ""
            // Only set geofences for rooms the user can receive
            geofenceManager.setRooms(rooms.filter { it.canReceive(uid) })

            // Replaced on each render, and it uses the uid read at that render.
            geofenceManager.onGeofenceEnter = enter@{ room ->
                val context = context ?: return@enter
                if (!room.isActive || !room.canReceive(uid)) return@enter
                
                // Check if user has disabled autoplay in settings
                if (SettingsFragment.isAutoplayEnabled(context)) {
                    AudioStreamService.autoStartListening(context, room.id, room.name)
                }
            }
            
            if (ActivityCompat.checkSelfPermission(requireContext(),
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Every render comes here: drop the last subscription so only one runs
                geofenceManager.stopLocationUpdates()
                // Each fix goes into currentLocation without passing through isLocationValid, and
                // the property's setter also updates the companion's lastKnownLocation.
                geofenceManager.startLocationUpdates(
                    onLocationUpdate = { location ->
                        currentLocation = location
                        // Update distances on all rooms
                        rooms.forEach { room ->
                            val results = FloatArray(1)
                            android.location.Location.distanceBetween(
                                location.latitude, location.longitude,
                                room.latitude, room.longitude, results)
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

    /**
     * Removes the rooms listener so no snapshot reaches renderRooms after the view is gone. It
     * then asks MainTabActivity to set the listener manager's callbacks and stops this manager's
     * location updates.
     */
    override fun onDestroyView() {
        super.onDestroyView()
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
        // Public, so callers outside the fragment can realign the bar. If the manager is
        // listening, the id is taken from it and the bar names the room when the room is in the
        // list. If it isn't listening but an id is still held, the id is cleared and the bar is
        // hidden.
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
        // Does nothing without a view. Otherwise it resets lastAutoListenRoomId and runs the same
        // teardown as a manual stop.
        if (view == null) return
        lastAutoListenRoomId = ""
        stopListening()
    }

    /**
     * Holds state that outlives any one fragment instance: the last accepted location and the
     * pending open and listen ids, which the next renderRooms reads and clears.
     */
    companion object {
        const val PREF_FAVORITES   = "favorite_room_ids"
        // The deep link MainTabActivity opens; shared links and room QRs use it too
        const val ROOM_LINK_BASE   = "toa://room/"
        /**
         * Written by the currentLocation setter whenever a non-null fix is stored. It is read back
         * by that property's getter as a fallback and by isLocationValid's jump test.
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
            // The age test uses wall-clock time, while the jump test below compares
            // elapsedRealtimeNanos, so the jump test isn't affected by clock changes.
            val ageMs = System.currentTimeMillis() - candidate.time
            if (ageMs > maxAgeMs) return false

            if (candidate.accuracy > maxAccuracy) return false

            // The jump test applies only when a previous fix exists and the candidate is 0 to 5
            // seconds newer; a negative gap skips it. Example: a 450 m jump three seconds after
            // the last fix is rejected, while the same jump after ten seconds passes. This method
            // doesn't store the candidate; the caller's assignment to currentLocation does that.
            lastKnownLocation?.let { prev ->
                val dtSeconds = (candidate.elapsedRealtimeNanos - prev.elapsedRealtimeNanos) / 1_000_000_000.0
                if (dtSeconds in 0.0..5.0) {
                    val results = FloatArray(1)
                    Location.distanceBetween(prev.latitude, prev.longitude, candidate.latitude, candidate.longitude, results)
                    if (results[0] > 300f) return false
                }
            }

            return true
        }
        /**
         * Not set in this class. renderRooms reads it, clears it and then acts, either starting a
         * listen or explaining why it can't.
         */
        var pendingListenRoomId: String? = null
        /**
         * Handled the same way: cleared first, then opened from the list or through a one-room
         * read.
         */
        var pendingOpenRoomId: String? = null

        /** Short admin label: first 6 and last 4 characters, e.g. "abc123...wxyz". */
        internal fun shortUid(uid: String): String =
            if (uid.length <= 12) uid else uid.take(6) + "..." + uid.takeLast(4)

        // The three below write what their dialog hands them to the room's node, as the edit dialog does
        fun saveRoomSettings(
            methodSpinner: Spinner, methods: Array<PrayerTimeCalculator.Method>, checkBox: CheckBox,
            fragment: RoomsFragment, room: PrayerRoom, kindSpinner: Spinner, nameInput: EditText,
            addressInput: EditText, capacityInput: EditText, notesInput: EditText, context: Context,
            dialog: DialogInterface, which: Int
        ) {
            // A trailing custom position is saved as CUSTOM, as in the prayer-times dialog. kind
            // is empty when the spinner has nothing selected, and capacity is stored as trimmed
            // text, not as a number.
            val idx = methodSpinner.selectedItemPosition
            fragment.database.child("prayerRooms/${room.id}").updateChildren(
                mapOf(
                    "prayerCalcMethod"         to if (idx < methods.size) methods[idx].name else "CUSTOM",
                    "autoQueueFromPrayerTimes" to checkBox.isChecked,
                    "kind"                     to kindSpinner.selectedItem?.toString().orEmpty(),
                    "name"                     to nameInput.text.toString().trim(),
                    "address"                  to addressInput.text.toString().trim(),
                    "capacity"                 to capacityInput.text.toString().trim(),
                    "notes"                    to notesInput.text.toString().trim()
                )
            )
        }

        fun saveRoomEdits(
            nameInput: EditText, addressInput: EditText, capacityInput: EditText, room: PrayerRoom,
            notesInput: EditText, phoneInput: EditText, emailInput: EditText, websiteInput: EditText,
            fragment: RoomsFragment, dialog: DialogInterface, which: Int
        ) {
            // Every field is stored as trimmed text, including phone and email.
            fragment.database.child("prayerRooms/${room.id}").updateChildren(
                mapOf(
                    "name"     to nameInput.text.toString().trim(),
                    "address"  to addressInput.text.toString().trim(),
                    "capacity" to capacityInput.text.toString().trim(),
                    "notes"    to notesInput.text.toString().trim(),
                    "phone"    to phoneInput.text.toString().trim(),
                    "email"    to emailInput.text.toString().trim(),
                    "website"  to websiteInput.text.toString().trim()
                )
            )
        }

        fun applyRoomChanges(
            list: List<*>, fragment: RoomsFragment, room: PrayerRoom, name: String, address: String,
            city: String, notes: String, imam: String, speaker: String, topic: String,
            dialog: DialogInterface, which: Int
        ) {
            // Values are stored exactly as passed, without trimming.
            fragment.database.child("prayerRooms/${room.id}").updateChildren(
                mapOf(
                    "name"    to name,
                    "address" to address,
                    "city"    to city,
                    "notes"   to notes,
                    "imam"    to imam,
                    "speaker" to speaker,
                    "topic"   to topic
                )
            )
        }
    }
}

/** A member's display name: the name on their join request, else the short uid (as the members list shows it). */
internal fun nameOf(names: Map<String, String>, fragment: RoomsFragment, uid: String): String =
    names[uid] ?: RoomsFragment.shortUid(uid)
