/*
 * Lets a signed-in user choose a prayer room they may broadcast in, start or stop a live broadcast
 * through the LiveBroadcastManager that MainTabActivity owns, and register, edit, re-policy or
 * delete rooms stored under "prayerRooms" in Firebase Realtime Database. A start passes through
 * checkPermissionAndBroadcast, the local guards in startBroadcast, a read of the room node, then
 * proceedWithBroadcast's suspension and distance checks, and finally beginBroadcast, which hands
 * off to the manager. The companion's activeBroadcastRoomId is set before the manager starts and
 * cleared on every stop path, so it blocks a second start. Because the broadcast outlives this
 * fragment's views, onViewCreated installs the manager callbacks and onDestroyView detaches them.
 * The room list comes from a live database listener in loadRooms, which keeps only rooms the user
 * administers or stands near.
 */
package com.example.toa

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.location.Location
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import java.util.Locale
import java.util.concurrent.TimeUnit

class BroadcastFragment : Fragment() {

    companion object {
        // Room this device is currently broadcasting into; a new broadcast
        // cannot start while it is set.
        @Volatile var activeBroadcastRoomId: String = ""
        // Room to pre-select once the rooms list has loaded.
        var pendingSelectRoomId: String? = null

        // Broadcaster id reported by the manager; cleared when the broadcast stops.
        @Volatile var activeBroadcasterId: String = ""

        // The register dialog's OK: the seven fields in dialog order, then the fragment.
        fun confirmRoomDialog(
            etRoomName: EditText, etAddress: EditText, etLat: EditText, etLng: EditText,
            etRadius: EditText, etQueueRadius: EditText, etStartRadius: EditText,
            fragment: BroadcastFragment, dialog: DialogInterface, which: Int
        ): Unit = with(fragment) body@{
                // Text fields are parsed leniently, and blank or unparseable input falls back to a
                // default instead of failing. Name and address are trimmed, so a name of only
                // spaces counts as empty below.
                val name         = etRoomName.text.toString().trim()
                val address      = etAddress.text.toString().trim()
                // Coordinates that do not parse become 0.0. For example, "abc" in the latitude
                // field is stored as latitude 0.0 with no warning.
                val lat          = etLat.text.toString().toDoubleOrNull() ?: 0.0
                val lng          = etLng.text.toString().toDoubleOrNull() ?: 0.0
                // Defaults: a 500 m broadcast radius and a 10 m start radius. A blank queue radius
                // copies the broadcast radius, so radius "300" with an empty queue field stores
                // queueRadius 300.
                val radius       = etRadius.text.toString().toIntOrNull() ?: 500
                val queueRadius  = etQueueRadius.text.toString().toIntOrNull() ?: radius
                val startRadius  = etStartRadius.text.toString().toIntOrNull() ?: 10

                // return@body leaves the with block before any database write, so the dialog
                // closes and nothing is stored.
                if (name.isEmpty()) { tvBroadcastStatus.text = "Room name is required"; return@body }

                // The new room's key is "room_" followed by the current epoch milliseconds.
                val newId        = "room_${System.currentTimeMillis()}"
                // With no signed-in user the admin field is stored as an empty string.
                val currentUid = Firebase.auth.currentUser?.uid ?: ""

                // The try only covers exceptions thrown while building or issuing the write. A
                // rejected or failed write is reported through the failure listener instead.
                try {
                    // setValue replaces the whole room node. Every new room starts with policy
                    // "admin_only" and an idle currentBroadcast block whose fields match the ones
                    // the clearing methods later reset.
                    database.child("prayerRooms/$newId").setValue(
                        mapOf(
                            "name"        to name,
                            "address"     to address,
                            "latitude"    to lat,
                            "longitude"   to lng,
                            "broadcastRadius"      to radius,
                            "queueRadius"          to queueRadius,
                            "broadcastStartRadius" to startRadius,
                            "broadcastPolicy"      to "admin_only",
                            "admin"       to currentUid,
                            "currentBroadcast" to mapOf(
                                "isActive"        to false,
                                "broadcastId"     to "",
                                "chunkIndex"      to 0,
                                "latestChunkData" to "",
                                "chunkTimestamp"  to 0L
                            )
                        )
                    ).addOnSuccessListener {
                        // Runs asynchronously once the server accepts the write. The live listener
                        // in loadRooms then sees the new room and adds it to the spinner.
                        tvBroadcastStatus.text = "$name registered successfully"
                    }.addOnFailureListener { e -> tvBroadcastStatus.text = "Failed: ${e.message}" }
                } catch (e: Exception) {
                    tvBroadcastStatus.text = "Error registering room: ${e.message}"
                }
        }
    }

    /**
     * Root of the Realtime Database. Every path below is built relative to it, for example
     * "prayerRooms/<id>".
     */
    private val database: DatabaseReference = Firebase.database.reference
    // Stored so the listener can be removed when the fragment's view is destroyed.
    private var roomsDbListener: ValueEventListener? = null

    private lateinit var spinnerRoom: Spinner
    internal lateinit var roomSpinnerAdapter: ArrayAdapter<String>
    /**
     * roomIds and roomNames are parallel lists, so index i in both describes the same room. The
     * spinner adapter wraps roomNames itself, which is why loadRooms mutates these lists in place
     * and then calls notifyDataSetChanged.
     */
    internal val roomIds = mutableListOf<String>()
    internal val roomNames = mutableListOf<String>()
    private lateinit var btnRegisterRoom: Button

    // Live broadcast — manager is owned by MainTabActivity and outlives this fragment's views.
    private lateinit var liveManager: LiveBroadcastManager

    private lateinit var btnBroadcast: Button
    private lateinit var tvBroadcastTimer: TextView
    private lateinit var tvChunkCounter: TextView
    /**
     * internal so that the companion's confirmRoomDialog and helper classes in the package can
     * post status messages here.
     */
    internal lateinit var tvBroadcastStatus: TextView
    /**
     * The currently scheduled one-second tick, or null when no timer runs. startTimer and
     * stopTimer keep at most one of them posted.
     */
    private var timerRunnable: Runnable? = null
    /**
     * Set from the manager's zero-based chunk index in onChunkSent, and reset to 0 when a
     * broadcast begins.
     */
    private var chunksSent = 0

    lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Epoch millis that the elapsed-time display counts from.
     */
    private var broadcastStartTime: Long = 0L

    /**
     * Bound to the main looper, so timer ticks run on the UI thread and may touch views.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * These request codes tell the two permission flows apart in onRequestPermissionsResult.
     */
    private val AUDIO_PERMISSION_REQUEST = 2001
    private val LOCATION_PERMISSION_REQUEST = 2002

    /**
     * Last known fix, used by proceedWithBroadcast. While it is null, the start skips the distance
     * check entirely.
     */
    internal var currentLocation: Location? = null


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager inserts the view itself. Views are
        // bound later, in onViewCreated.
        return inflater.inflate(R.layout.fragment_broadcast, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Read here, not in onCreate: a recreated MainTabActivity restores this fragment before it
        // makes its manager.
        liveManager = (activity as MainTabActivity).broadcastManager

        spinnerRoom = view.findViewById(R.id.spinnerRoom)
        btnRegisterRoom = view.findViewById(R.id.btnRegisterRoom)
        btnBroadcast = view.findViewById(R.id.btnBroadcast)
        tvBroadcastTimer = view.findViewById(R.id.tvBroadcastTimer)
        tvChunkCounter = view.findViewById(R.id.tvChunkCounter)
        tvBroadcastStatus = view.findViewById(R.id.tvBroadcastStatus)
        // Green marks the idle state. The live state uses red, and every reset path sets the green
        // tint again.
        btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFF1f7f4d.toInt())
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())
        // The start's distance check measures from this fix
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            // A null lastLocation keeps any earlier fix. Without the permission no request is made
            // and currentLocation stays as it was.
            fusedLocationClient.lastLocation.addOnSuccessListener { currentLocation = it ?: currentLocation }

        // ── Restore UI if a broadcast is already active ────────────────────
        if (liveManager.isCurrentlyBroadcasting()) {
            activeBroadcastRoomId = liveManager.broadcastRoomId   // restore in-memory tracker
            // The timer counts from when the broadcast went live, not from this fragment's start.
            broadcastStartTime = liveManager.liveSinceMs.takeIf { it > 0L } ?: System.currentTimeMillis()
            btnBroadcast.text = "STOP\nBROADCAST"
            btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFFB00020.toInt())
            tvBroadcastTimer.visibility = View.VISIBLE
            tvChunkCounter.visibility = View.VISIBLE
            tvBroadcastStatus.text = "🔴 LIVE BROADCAST IN PROGRESS"
            spinnerRoom.isEnabled = false
            btnRegisterRoom.isEnabled = false
            // startTimer stops any earlier tick first, so a repeat call from onResume does not
            // double the updates.
            startTimer()
        }

        // ── Wire manager callbacks to UI ───────────────────────────────────
        liveManager.onBroadcastStatus = { msg ->
            activity?.runOnUiThread {
                // The manager may report from a background thread, so the view update hops to the
                // UI thread. When the fragment is detached, activity is null and the message is
                // dropped.
                tvBroadcastStatus.text = msg
                Log.d("BroadcastFragment", "onBroadcastStatus: $msg | isBroadcasting=${liveManager.isCurrentlyBroadcasting()}")
            }
        }

        // Listener status is only logged here. The manager is shared, so the listening screens'
        // handlers that these replace still run.
        val listenStatus = liveManager.onListenStatus
        // Both previous handlers are captured before being overwritten. The wrappers below call
        // them first, so other screens sharing the manager keep receiving listener events.
        // Capturing after the assignment would make each wrapper call itself.
        val listenEnded = liveManager.onBroadcastStopped
        // Forwards to the captured handler and only logs locally, because this screen shows no
        // listener state.
        liveManager.onListenStatus = { msg ->
            listenStatus?.invoke(msg)
            activity?.runOnUiThread {
                Log.d("BroadcastFragment", "Listener status: $msg")
            }
        }

        // Keep the shared broadcaster id in sync with the manager.
        liveManager.onBroadcasterId = { id ->
            activeBroadcasterId = id
        }

        // Runs the captured listening-side handler first, then returns this screen to idle. It is
        // the path used when the manager ends the broadcast without the user tapping STOP here.
        liveManager.onBroadcastStopped = stopped@{
            listenEnded?.invoke()
            Log.d("BroadcastFragment", "onBroadcastStopped handler invoked, activity=$activity")
            // With no activity there is no UI thread to post to, and the views may already be
            // gone, so only the log is written.
            if (activity == null) {
                Log.e("BroadcastFragment", "onBroadcastStopped: activity is NULL! Cannot update UI.")
                return@stopped
            }
            activity?.runOnUiThread {
                Log.d("BroadcastFragment", "onBroadcastStopped UI update on main thread")
                try {
                    // Clearing both companion ids lets the next tap pass the "Already
                    // broadcasting" guard in startBroadcast.
                    activeBroadcastRoomId = ""
                    activeBroadcasterId   = ""
                    // Stop the timer (sets timerRunnable to null).
                    stopTimer()
                    Log.d("BroadcastFragment", "Setting button text to START")
                    btnBroadcast.text = "START\nBROADCAST"
                    Log.d("BroadcastFragment", "Setting button color to green (0xFF1f7f4d)")
                    btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFF1f7f4d.toInt())
                    Log.d("BroadcastFragment", "Setting button enabled=true")
                    btnBroadcast.isEnabled = true
                    tvBroadcastTimer.visibility = View.GONE
                    tvChunkCounter.visibility = View.GONE
                    tvBroadcastStatus.text = "Idle — ready to broadcast"
                    spinnerRoom.isEnabled = true
                    btnRegisterRoom.isEnabled = true
                    // Releases the keep-screen-on flag that beginBroadcast set.
                    activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    Log.d("BroadcastFragment", "UI returned to idle state - button is now GREEN")
                } catch (e: Exception) {
                    Log.e("BroadcastFragment", "Error in onBroadcastStopped UI update: ${e.message}", e)
                }
            }
        }

        liveManager.onChunkSent = { idx ->
            activity?.runOnUiThread {
                // The index is zero-based, so a report of index 4 shows 5.
                chunksSent = idx + 1
                tvChunkCounter.text = "Connections: $chunksSent"
            }
        }

        // This shares tvChunkCounter with onChunkSent, so whichever callback fires last decides
        // the text. A count of 0 shows the waiting message.
        liveManager.onListenerCount = { n ->
            activity?.runOnUiThread {
                tvChunkCounter.text = if (n == 0) "Waiting for listeners…" else "👤 $n listener(s) connected"
            }
        }

        // ── Request immediate status refresh to show actual broadcast state ────
        if (liveManager.isCurrentlyBroadcasting()) {
            // Asks the manager to re-send its current status now that onBroadcastStatus points at
            // live views again.
            liveManager.refreshBroadcastStatus()
        }

        // The adapter is built over roomNames itself, not a copy, so loadRooms can refresh it with
        // notifyDataSetChanged.
        roomSpinnerAdapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_spinner_item, roomNames)
        roomSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerRoom.adapter = roomSpinnerAdapter

        // Disable Broadcast button when the currently selected room is suspended
        spinnerRoom.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Suspension is read from the "🚫" prefix that loadRooms adds to suspended rooms'
            // names. Picking any other room enables the button again.
            override fun onItemSelected(parent: AdapterView<*>?, v: View?, pos: Int, id: Long) {
                val name = roomNames.getOrNull(pos) ?: ""
                val isSuspended = name.startsWith("🚫")
                btnBroadcast.isEnabled = !isSuspended
                if (isSuspended)
                    tvBroadcastStatus.text = "🚫 Selected room is suspended"
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }

        // Called only after the adapter is assigned, because the listener's first delivery calls
        // notifyDataSetChanged on it.
        loadRooms()

        btnRegisterRoom.setOnClickListener {
            // Creating or managing a prayer room requires a real account.
            val isAnon = Firebase.auth.currentUser?.isAnonymous ?: true
            if (isAnon) {
                offerAccountToBecomeAdmin()
            } else {
                showRegisterRoomDialog()
            }
        }

        // Clear all rooms — long-press status text, requires extra confirmation
        tvBroadcastStatus.setOnLongClickListener {
            // Returning true consumes the long press, so no ordinary click follows it.
            showClearAllDialog()
            true
        }

        // Manage selected room — long-press the dropdown for edit / delete / policy
        spinnerRoom.setOnLongClickListener {
            // selectedItemPosition is -1 when the list is empty. The indices check then skips the
            // dialog.
            val sel = spinnerRoom.selectedItemPosition
            if (sel in roomIds.indices) showManageRoomDialog(roomIds[sel], roomNames[sel])
            true
        }

        // The branch follows the manager's real state, not the button's label, so a stale label
        // still leads to the right action.
        btnBroadcast.setOnClickListener {
            val TAG = "BroadcastFragment"
            try {
                val appLogger = AppLogger.get()
                val isBroadcasting = liveManager.isCurrentlyBroadcasting()
                appLogger.d(TAG, "➡️ BUTTON CLICKED! isBroadcasting=$isBroadcasting, button shows: ${btnBroadcast.text}")
                Log.d(TAG, "Button clicked - isBroadcasting=$isBroadcasting")
                if (isBroadcasting) {
                    appLogger.d(TAG, "🛑 Stopping broadcast...")
                    stopBroadcast()
                    appLogger.d(TAG, "✅ Broadcast stop initiated")
                } else {
                    appLogger.d(TAG, "🎙️ Starting broadcast...")
                    checkPermissionAndBroadcast()
                    appLogger.d(TAG, "✅ Broadcast start initiated")
                }
            } catch (e: Exception) {
                Log.e("BroadcastFragment", "Error in button click handler: ${e.message}", e)
                AppLogger.get().e("BroadcastFragment", "Button click error: ${e.message}")
                tvBroadcastStatus.text = "Error: ${e.message}"
            }
        }

        // ── Restore UI button state based on ACTUAL broadcast state (crash-resilient) ──
        try {
            // Runs after the earlier restore and after the callbacks are wired. When a broadcast
            // is live, its 0xFFe53935 red replaces the 0xFFB00020 set above.
            val isBroadcasting = liveManager.isCurrentlyBroadcasting()
            Log.d("BroadcastFragment", "onViewCreated: checking broadcast state... isBroadcasting=$isBroadcasting")
            if (isBroadcasting) {
                Log.d("BroadcastFragment", "🔴 RESTORING ACTIVE BROADCAST UI")
                // Button showing STOP
                btnBroadcast.text = "STOP\nBROADCAST"
                btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFFe53935.toInt())
                btnBroadcast.isEnabled = true
                tvBroadcastStatus.text = "🔴 LIVE BROADCAST IN PROGRESS"
                tvBroadcastTimer.visibility = View.VISIBLE
                tvChunkCounter.visibility = View.VISIBLE
                spinnerRoom.isEnabled = false
                btnRegisterRoom.isEnabled = false
            } else {
                Log.d("BroadcastFragment", "No active broadcast, normal UI state")
            }
        } catch (e: Exception) {
            // On an exception the views are left in the live layout, with the controls locked and
            // the timer running.
            Log.e("BroadcastFragment", "Error in UI restoration: ${e.message}", e)
            // Fallback to default safe state
            btnBroadcast.isEnabled = true
            tvBroadcastTimer.visibility = View.VISIBLE
            tvChunkCounter.visibility = View.VISIBLE
            spinnerRoom.isEnabled = false
            btnRegisterRoom.isEnabled = false
            startTimer()
        }
    }

    /**
     * The uid and the anonymity flag are read once, when the listener is registered, not on each
     * data change. The listener stays attached until onDestroyView removes it.
     */
    private fun loadRooms() {
        val currentUid = Firebase.auth.currentUser?.uid ?: ""
        val isAnonymous = Firebase.auth.currentUser?.isAnonymous ?: true
        // The returned listener is kept so onDestroyView can remove exactly this registration.
        roomsDbListener = database.child("prayerRooms").addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Each delivery carries the whole prayerRooms node, so both lists are rebuilt from
                // scratch.
                roomIds.clear()
                roomNames.clear()
                val suspendedRoomIds = mutableSetOf<String>()
                snapshot.children.forEach { room ->
                    val roomAdmin         = room.child("admin").getValue(String::class.java) ?: ""
                    val broadcastPolicy   = room.child("broadcastPolicy").getValue(String::class.java) ?: "admin_only"
                    val roomLat           = room.child("latitude").getValue(Double::class.java) ?: 0.0
                    val roomLng           = room.child("longitude").getValue(Double::class.java) ?: 0.0
                    val broadcastRadius   = room.child("broadcastRadius").getValue(Long::class.java)?.toInt() ?: 500
                    val isDisabled        = room.child("isDisabled").getValue(Boolean::class.java) ?: false
                    val disabledUntil     = room.child("disabledUntil").getValue(Long::class.java) ?: 0L
                    // disabledUntil 0 means suspended with no end. Otherwise the room is suspended
                    // only until that moment. For example, isDisabled true with disabledUntil one
                    // minute ahead stays suspended for that minute, then lists as normal while
                    // isDisabled is still true.
                    val isSuspended = isDisabled && (disabledUntil == 0L || System.currentTimeMillis() < disabledUntil)
                    if (isSuspended) suspendedRoomIds.add(room.key ?: "")

                    // Check room admins
                    val adminsMap = mutableMapOf<String, Boolean>()
                    // An entry in the admins map grants rights only when its value is true.
                    // Missing or non-boolean values count as false.
                    room.child("admins").children.forEach { adminSnap ->
                        adminsMap[adminSnap.key ?: ""] = adminSnap.getValue(Boolean::class.java) ?: false
                    }
                    val isRoomAdmin = (roomAdmin == currentUid || adminsMap[currentUid] == true)

                    // Proximity here uses RoomsFragment.lastKnownLocation, not this fragment's
                    // currentLocation.
                    val lastLoc = RoomsFragment.lastKnownLocation
                    var isInProximity = false

                    // Check if user can broadcast here
                    if ((broadcastPolicy == "proximity" || broadcastPolicy == "public") && lastLoc != null) {
                        val r = FloatArray(1)
                        Location.distanceBetween(lastLoc.latitude, lastLoc.longitude, roomLat, roomLng, r)
                        isInProximity = r[0] <= broadcastRadius.toFloat()
                    }

                    // Only admins, or users within range of an open room, may broadcast here.
                    if (isRoomAdmin || isInProximity) {
                        // Non-admins also need receive access to the room.
                        if (!isRoomAdmin && !RoomAccess.canReceive(room, currentUid)) return@forEach

                        roomIds.add(room.key ?: "")
                        val name = room.child("name").getValue(String::class.java) ?: "Unknown"
                        // The prefix is the marker that the spinner listener, startBroadcast and
                        // proceedWithBroadcast all test for.
                        roomNames.add(if (isSuspended) "🚫 $name" else name)
                    }
                }
                roomSpinnerAdapter.notifyDataSetChanged()
                // Pre-select a room if requested
                val pendingId = pendingSelectRoomId
                // A pending room is consumed on the first delivery, whether or not it is found. An
                // id the user may not broadcast in only produces the toast.
                if (pendingId != null) {
                    pendingSelectRoomId = null
                    val idx = roomIds.indexOf(pendingId)
                    when {
                        // Don't change the selection during an active broadcast.
                        idx >= 0 -> if (!liveManager.isCurrentlyBroadcasting()) spinnerRoom.setSelection(idx)
                        else ->
                            Toast.makeText(requireContext(),
                                "You can't broadcast in that room from here", Toast.LENGTH_LONG).show()
                    }
                }
                // The idle message is written only while not broadcasting, so list refreshes never
                // overwrite the live status.
                if (!liveManager.isCurrentlyBroadcasting()) {
                    tvBroadcastStatus.text = when {
                        roomNames.isEmpty() && isAnonymous ->
                            "📡 Settings → Sign in to register a room · or stand near an open one"
                        roomNames.isEmpty() ->
                            "📡 No broadcast rights · register a room or be nearby"
                        else -> "Idle — ready to broadcast"
                    }
                }
            }
            // A cancelled read leaves the last room list in place.
            override fun onCancelled(error: DatabaseError) {}
        })
    }

    /**
     * With the permission missing this only asks for it. onRequestPermissionsResult calls
     * startBroadcast once the grant arrives.
     */
    private fun checkPermissionAndBroadcast() {
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), AUDIO_PERMISSION_REQUEST)
        } else {
            startBroadcast()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        val TAG = "BroadcastFragment"
        val appLogger = AppLogger.get()

        appLogger.w(TAG, "❌ onDestroyView() called - isBroadcasting=${liveManager.isCurrentlyBroadcasting()}")
        appLogger.i(TAG, "⚠️ Fragment detached (likely tab switch). Broadcast state persists in LiveBroadcastManager.")

        // Stop timer to prevent memory leaks
        stopTimer()
        // Without this removal, later room changes would still call into the destroyed views and
        // the adapter.
        roomsDbListener?.let { database.child("prayerRooms").removeEventListener(it) }
        roomsDbListener = null

        // The broadcast is not stopped here; it keeps running in LiveBroadcastManager.
        // Only the UI callbacks, which point at destroyed views, are detached.
        appLogger.d(TAG, "🔌 Detaching callbacks (views become invalid after fragment destruction)")

        // Only the three view-updating callbacks are cleared here. onBroadcasterId and
        // onBroadcastStopped stay set.
        liveManager.onBroadcastStatus = null
        liveManager.onChunkSent = null
        liveManager.onListenerCount = null
        // The listening screens get their handlers back, as RoomsFragment does.
        (activity as? MainTabActivity)?.setListenerManagerCallbacks()
    }

    /**
     * Clears the keep-screen-on flag before the fragment goes away, whatever state the broadcast
     * is in.
     */
    override fun onDestroy() {
        // Defensive: ensure the screen flag is cleared even if stopBroadcast wasn't called
        activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        super.onDestroy()
    }

    /**
     * Local guards run in order, and each one writes a status message and returns before any
     * database access. Only the "Already broadcasting" guard uses the companion state.
     */
    private fun startBroadcast() {
        if (roomIds.isEmpty()) { tvBroadcastStatus.text = "Please register a room first"; return }
        val selectedIndex = spinnerRoom.selectedItemPosition
        // Rejects -1 (nothing selected) and any index left over from a list that has since shrunk.
        if (selectedIndex < 0 || selectedIndex >= roomIds.size) {
            tvBroadcastStatus.text = "Please select a room"
            return
        }
        val roomId = roomIds[selectedIndex]
        // An empty id comes from a room snapshot whose key was null, which loadRooms stored as "".
        if (roomId.isEmpty()) {
            tvBroadcastStatus.text = "Invalid room selected"
            return
        }
        val roomName = roomNames.getOrNull(selectedIndex) ?: ""
        if (roomName.startsWith("🚫")) {
            tvBroadcastStatus.text = "🚫 This room is suspended — cannot broadcast"
            return
        }

        // Prevent multiple broadcasts from this device.
        // Check local state first (fast path).
        if (activeBroadcastRoomId.isNotEmpty()) {
            tvBroadcastStatus.text = "Already broadcasting"
            Log.d("BroadcastFragment", "Broadcast check: local activeBroadcastRoomId=$activeBroadcastRoomId, rejecting start")
            return
        }

        // Also check Firebase for active broadcasts from other devices
        // A live flag whose heartbeat went stale (a crashed broadcast) is cleared, not obeyed.
        database.child("prayerRooms/$roomId").get()
            .addOnSuccessListener(StartBroadcastListener(roomId, this, selectedIndex))
            .addOnFailureListener { e ->
                tvBroadcastStatus.text = "Firebase error: ${e.message}"
                Log.e("BroadcastFragment", "Failed to check broadcast state: ${e.message}")
            }
    }

    /**
     * Runs the final checks before going live. It checks the name prefix again, then, when there
     * is a location, reads the room once more for current suspension and distance rules.
     */
    internal fun proceedWithBroadcast(roomId: String, selectedIndex: Int) {
        val loc = currentLocation
        val currentRoomName = roomNames.getOrNull(selectedIndex) ?: ""
        if (currentRoomName.startsWith("🚫")) {
            tvBroadcastStatus.text = "🚫 This room is suspended — cannot broadcast"
            return
        }
        if (loc != null) {
            database.child("prayerRooms/$roomId").get()
                .addOnSuccessListener { snap ->
                    // Re-check disabled (guard against stale spinner state)
                    val isDisabled    = snap.child("isDisabled").getValue(Boolean::class.java) ?: false
                    val disabledUntil = snap.child("disabledUntil").getValue(Long::class.java) ?: 0L
                    // The same suspension rule as loadRooms, applied to fresh data, so a room
                    // suspended after the list was built is still refused. A stored reason is
                    // appended to the message when present.
                    if (isDisabled && (disabledUntil == 0L || System.currentTimeMillis() < disabledUntil)) {
                        val reason = snap.child("disabledReason").getValue(String::class.java) ?: ""
                        tvBroadcastStatus.text = "🚫 Room suspended${if (reason.isBlank()) "" else ": $reason"}"
                        return@addOnSuccessListener
                    }

                    val rLat     = snap.child("latitude").getValue(Double::class.java) ?: 0.0
                    val rLng     = snap.child("longitude").getValue(Double::class.java) ?: 0.0
                    val policy   = snap.child("broadcastPolicy").getValue(String::class.java) ?: "admin_only"
                    val bRadius  = snap.child("broadcastRadius").getValue(Long::class.java)?.toFloat() ?: 500f
                    val sRadius  = snap.child("broadcastStartRadius").getValue(Long::class.java)?.toFloat() ?: 10f

                    // public = bRadius (e.g. 500m), proximity = sRadius (e.g. 10m), admin_only = no check
                    val checkRadius: Float? = when (policy) {
                        "public"     -> bRadius
                        "proximity"  -> sRadius
                        "admin_only" -> null
                        else         -> sRadius
                    }
                    if (checkRadius != null) {
                        val r = FloatArray(1)
                        Location.distanceBetween(
                            loc.latitude, loc.longitude, rLat, rLng, r)
                        if (r[0] > checkRadius) {
                            val policyName = if (policy == "public") "broadcast" else "start broadcast"
                            tvBroadcastStatus.text = "Must be within ${checkRadius.toInt()}m to $policyName"
                            return@addOnSuccessListener
                        }
                    }
                    // Reached only after every check passes, or when the policy is "admin_only".
                    beginBroadcast(roomId, selectedIndex)
                }
                .addOnFailureListener { e ->
                    tvBroadcastStatus.text = "Could not verify location: ${e.message}"
                }
        } else {
            // Without a fix the distance rules are not applied at all. The user is told so, and
            // the broadcast begins.
            tvBroadcastStatus.text = "No location; broadcasting without proximity check"
            beginBroadcast(roomId, selectedIndex)
        }
    }

    // Clears the currentBroadcast node in a room so a new broadcast can start.
    // Called when a stale / orphaned broadcast is blocking a new one.
    internal fun clearRoomBroadcastState(roomId: String) {
        // updateChildren merges fields, so other keys under currentBroadcast stay. None of the
        // three writes is awaited, and the status text below is set at once.
        database.child("prayerRooms/$roomId/currentBroadcast").updateChildren(
            mapOf(
                "isActive"        to false,
                "broadcastId"     to "",
                "broadcasterId"   to "",
                "chunkIndex"      to 0,
                "latestChunkData" to "",
                "chunkTimestamp"  to 0L
            )
        )
        // Also clear the WebRTC node and its listeners
        database.child("prayerRooms/$roomId/webrtc").updateChildren(
            mapOf("isActive" to false, "broadcasterId" to "", "broadcasterHeartbeat" to 0L)
        )
        database.child("prayerRooms/$roomId/webrtc/listeners").removeValue()
        // The local marker is cleared only when it names this room, so an active broadcast
        // elsewhere keeps its marker.
        if (activeBroadcastRoomId == roomId) activeBroadcastRoomId = ""
        tvBroadcastStatus.text = "✅ Cleared stale broadcast state, starting now..."
    }

    private fun beginBroadcast(roomId: String, selectedIndex: Int) {
        // The marker is set before the manager starts, so a second tap during the asynchronous
        // start hits the "Already broadcasting" guard.
        activeBroadcastRoomId = roomId   // mark in-memory immediately
        // A setting read from SettingsFragment, passed to the manager along with the room's
        // display name.
        val anonymous = SettingsFragment.isAnonymousBroadcast(requireContext())
        val roomName = roomNames.getOrNull(selectedIndex) ?: "broadcast"
        tvBroadcastStatus.text = "Starting broadcast…"
        liveManager.startBroadcast(roomId, anonymous, roomName)
        TopicSubscriptionManager.subscribe(requireContext(), roomId)

        // The timer's zero point. The restore path in onViewCreated uses the manager's liveSinceMs
        // instead.
        broadcastStartTime = System.currentTimeMillis()
        chunksSent = 0

        btnBroadcast.text = "STOP\nBROADCAST"
        btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFFe53935.toInt()) // Red (stop)
        btnBroadcast.isEnabled = true
        tvBroadcastTimer.visibility = View.VISIBLE
        tvChunkCounter.visibility = View.VISIBLE
        tvChunkCounter.text = "Waiting for listeners…"
        spinnerRoom.isEnabled = false
        btnRegisterRoom.isEnabled = false

        // Keeps the display on for the whole broadcast. Every stop path and onDestroy clear this
        // flag.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        startTimer()
    }

    /**
     * Clears the marker first, then stops the manager, then resets the views directly. If the
     * manager also reports the stop through onBroadcastStopped, that handler applies the same idle
     * state, so the views end the same either way.
     */
    private fun stopBroadcast() {
        val TAG = "BroadcastFragment"
        AppLogger.get().w(TAG, "🛑 stopBroadcast() called! Button text: ${btnBroadcast.text}")
        Log.d(TAG, "stopBroadcast() called - button currently shows: ${btnBroadcast.text}")

        try {
            activeBroadcastRoomId = ""
            AppLogger.get().d(TAG, "Cleared activeBroadcastRoomId")
            liveManager.stopBroadcast()
            AppLogger.get().d(TAG, "Called liveManager.stopBroadcast()")
            Log.d(TAG, "Called liveManager.stopBroadcast()")

            stopTimer()
            AppLogger.get().d(TAG, "Stopped timer")
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            AppLogger.get().d(TAG, "Cleared screen on flag")

            AppLogger.get().d(TAG, "Resetting button to START (green)")
            btnBroadcast.text = "START\nBROADCAST"
            btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFF1f7f4d.toInt()) // Green (start)
            btnBroadcast.isEnabled = true
            tvBroadcastTimer.visibility = View.GONE
            tvChunkCounter.visibility = View.GONE
            spinnerRoom.isEnabled = true
            btnRegisterRoom.isEnabled = true
            tvBroadcastStatus.text = "Idle — ready to broadcast"

            AppLogger.get().i(TAG, "✅ Broadcast stopped successfully!")
        } catch (e: Exception) {
            Log.e(TAG, "Error in stopBroadcast: ${e.message}", e)
            AppLogger.get().e(TAG, "ERROR in stopBroadcast: ${e.message}")
            tvBroadcastStatus.text = "Error stopping broadcast: ${e.message}"
        }
    }

    // Clears stale broadcast state from Firebase when manager doesn't know about it
    // This allows a new broadcast to start without being stuck
    private fun clearStaleBroadcastState() {
        try {
            val roomId = activeBroadcastRoomId
            if (roomId.isNotEmpty()) {
                Log.d("BroadcastFragment", "Clearing stale state for room $roomId")
                val db = Firebase.database.reference
                db.child("prayerRooms/$roomId/currentBroadcast").updateChildren(mapOf(
                    "isActive" to false,
                    "broadcastId" to "",
                    "broadcasterId" to "",
                    "chunkIndex" to 0,
                    "latestChunkData" to "",
                    "chunkTimestamp" to 0L
                ))
                // Unlike clearRoomBroadcastState, only the webrtc isActive flag is written.
                // broadcasterId and broadcasterHeartbeat are left as they are.
                db.child("prayerRooms/$roomId/webrtc/isActive").setValue(false)
                db.child("prayerRooms/$roomId/webrtc/listeners").removeValue()
            }
        } catch (e: Exception) {
            Log.w("BroadcastFragment", "Failed to clear stale broadcast state: ${e.message}")
        } finally {
            // Always reset in-memory state
            activeBroadcastRoomId = ""
            btnBroadcast.text = "START\nBROADCAST"
            btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFF1f7f4d.toInt())
            btnBroadcast.isEnabled = true
            tvBroadcastStatus.text = "Idle — ready to broadcast"
            tvBroadcastTimer.visibility = View.GONE
            tvChunkCounter.visibility = View.GONE
            spinnerRoom.isEnabled = true
            btnRegisterRoom.isEnabled = true
        }
    }

    /**
     * Reconciles the views with the manager each time the tab comes back. A leftover marker
     * without a live manager is cleared first, then a live broadcast gets its STOP layout
     * restored.
     */
    override fun onResume() {
        super.onResume()
        // Secondary safety net: clear stale broadcast ID if manager doesn't know about it
        if (!liveManager.isCurrentlyBroadcasting() && activeBroadcastRoomId.isNotEmpty()) {
            Log.d("BroadcastFragment", "onResume: found stale broadcast ID, clearing old state")
            clearStaleBroadcastState()
        }

        if (liveManager.isCurrentlyBroadcasting()) {
            // Restore broadcast UI state when resuming the tab.
            // Ensure button is enabled after any tab interactions.
            btnBroadcast.text = "STOP\nBROADCAST"
            btnBroadcast.backgroundTintList = ColorStateList.valueOf(0xFFe53935.toInt())
            btnBroadcast.isEnabled = true
            tvBroadcastTimer.visibility = View.VISIBLE
            tvChunkCounter.visibility = View.VISIBLE
            tvBroadcastStatus.text = "🔴 LIVE BROADCAST IN PROGRESS"
            spinnerRoom.isEnabled = false
            btnRegisterRoom.isEnabled = false
            startTimer()
        }
    }

    /**
     * Shows elapsed time since broadcastStartTime, refreshed every second on the main handler.
     */
    private fun startTimer() {
        // Only one timer may run at a time.
        stopTimer()
        timerRunnable = object : Runnable {
            override fun run() {
                // Minutes are not wrapped at 60. For example, 125,000 ms shows "02:05", and
                // 3,700,000 ms shows "61:40".
                val elapsed = System.currentTimeMillis() - broadcastStartTime
                val minutes = TimeUnit.MILLISECONDS.toMinutes(elapsed)
                val seconds = TimeUnit.MILLISECONDS.toSeconds(elapsed) % 60
                tvBroadcastTimer.text = String.format("%02d:%02d", minutes, seconds)
                // The tick reschedules itself, so it keeps running until stopTimer removes it.
                handler.postDelayed(this, 1000)
            }
        }
        handler.post(timerRunnable!!)
    }

    private fun stopTimer() {
        // Removing the callbacks drops the pending tick, and the null marks that no timer is
        // running.
        timerRunnable?.let { handler.removeCallbacks(it) }
        timerRunnable = null
    }

    /**
     * Shown to a *guest* who taps "Register Room". Registering a room makes
     * the user its admin, which needs a real account, so the guest is offered
     * sign-in or account creation instead.
     */
    private fun offerAccountToBecomeAdmin() {
        // Returns quietly when the fragment is no longer attached to a context.
        val ctx = context ?: return
        AlertDialog.Builder(ctx)
            .setTitle("🕌 Run a prayer room")
            .setMessage("Registering a room makes you its admin — you set its " +
                "prayer times, manage its queue and announcements, and decide who " +
                "may broadcast.\n\nThat needs an account. Creating one keeps " +
                "everything you've done as a guest; it's the same you, with a " +
                "name and a password.")
            .setPositiveButton("Sign in or create account") { _, _ ->
                val i = Intent(ctx, LoginActivity::class.java)
                i.putExtra("show_form", true)
                startActivity(i)
            }
            .setNegativeButton("Not now", null).show()
    }

    private fun showRegisterRoomDialog() {
        // Re-check the account at the moment of registering — a guest gets
        // pushed to sign in/up before they can own a room.
        if (Firebase.auth.currentUser?.isAnonymous != false) {
            offerAccountToBecomeAdmin()
            return
        }
        // Inflated with a null parent because the dialog supplies the container.
        val dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_register_room, null)
        val etRoomName   = dialogView.findViewById<EditText>(R.id.etRoomName)
        val etAddress    = dialogView.findViewById<EditText>(R.id.etAddress)
        val etLat        = dialogView.findViewById<EditText>(R.id.etLat)
        val etLng        = dialogView.findViewById<EditText>(R.id.etLng)
        val etRadius     = dialogView.findViewById<EditText>(R.id.etRadius)
        val etQueueRadius = dialogView.findViewById<EditText>(R.id.etQueueRadius)
        val etStartRadius = dialogView.findViewById<EditText>(R.id.etStartRadius)
        val btnUseCurrentLocation = dialogView.findViewById<Button>(R.id.btnUseCurrentLocation)

        btnUseCurrentLocation.setOnClickListener {
            if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {
                // Ensures the field callback fires only after the last known location is read. A
                // failed read only posts a status message.
                fusedLocationClient.lastLocation.addOnSuccessListener(RegisterRoomLocationCallback(this, etLat, etLng))
                    .addOnFailureListener { tvBroadcastStatus.text = "Failed to get location" }
            } else {
                // After a grant, onRequestPermissionsResult only asks the user to tap again. The
                // location is not read automatically.
                requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
            }
        }

        val btnPickFromMap = dialogView.findViewById<Button>(R.id.btnPickFromMap)
        btnPickFromMap.setOnClickListener {
            showMapPickerDialog(etLat, etLng, etRadius)
        }

        // Uses the platform AlertDialog. The OK listener receives all seven fields plus this
        // fragment, in the same order confirmRoomDialog takes them.
        android.app.AlertDialog.Builder(requireContext())
            .setTitle("🏛️ Register New Prayer Room")
            .setView(dialogView)
            .setPositiveButton("✅ Register", RegisterRoomClickListener(
                etRoomName, etAddress, etLat, etLng, etRadius, etQueueRadius, etStartRadius, this))
            .setNegativeButton("Cancel", null)
            .show()
    }

    // Deletes every prayer room after confirmation.
    private fun showClearAllDialog() {
        // Removes the entire prayerRooms node. The dialog cannot be cancelled by tapping outside,
        // so only the two buttons close it. The loadRooms listener then delivers an empty list.
        android.app.AlertDialog.Builder(requireContext())
            .setTitle("⚠️ Clear All Rooms")
            .setMessage("Delete all prayer rooms from Firebase? This cannot be undone.")
            .setPositiveButton("DELETE ALL") { _, _ ->
                database.child("prayerRooms").removeValue()
                    .addOnSuccessListener(ClearAllDoneCallback(this))
                    .addOnFailureListener { e ->
                        tvBroadcastStatus.text = "Error: ${e.message}"
                    }
            }
            .setNegativeButton("Cancel", null)
            .setCancelable(false)
            .show()
    }

    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<String>, grantResults: IntArray
    ) {
        // Only the first result is checked. Any denial, or an empty result from an interrupted
        // request, does nothing.
        if (requestCode == AUDIO_PERMISSION_REQUEST &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startBroadcast()
        } else if (requestCode == LOCATION_PERMISSION_REQUEST &&
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            tvBroadcastStatus.text = "Permission granted — tap Use My Location again"
        }
    }

    private fun showManageRoomDialog(roomId: String, roomName: String) {
        // Reads the room once, then builds the menu, so the policy label reflects current data. If
        // the read fails, no menu appears.
        database.child("prayerRooms/$roomId").get().addOnSuccessListener { snap ->
            val policy    = snap.child("broadcastPolicy").getValue(String::class.java) ?: "admin_only"
            val radius    = snap.child("broadcastStartRadius").getValue(Long::class.java)?.toInt() ?: 10
            // Only proximity shows a radius, taken from broadcastStartRadius. For example, radius
            // 25 is shown as "Open (25m)".
            val policyLbl = when (policy) { "proximity" -> "Open ($radius" + "m)"; "public" -> "Public"; else -> "Admin only" }
            val options   = arrayOf("✏️ Edit Room Details", "📡 Broadcast Policy: $policyLbl", "🗑️ Delete Room")
            AlertDialog.Builder(requireContext())
                .setTitle("⚙️ Manage: $roomName")
                .setItems(options) { _, which ->
                    when (which) {
                        0 -> showEditRoomDialog(roomId)
                        1 -> showPolicyDialog(roomId, roomName, policy, radius)
                        // Deleting needs a second confirmation. Removing the node also removes
                        // every nested block, currentBroadcast and webrtc included.
                        2 -> AlertDialog.Builder(requireContext())
                            .setTitle("Delete Room?")
                            .setMessage("Delete \"$roomName\"? This cannot be undone.")
                            .setPositiveButton("DELETE") { _, _ ->
                                database.child("prayerRooms/$roomId").removeValue()
                                    .addOnSuccessListener { tvBroadcastStatus.text = "Room deleted" }
                                    .addOnFailureListener { e -> tvBroadcastStatus.text = "Error: ${e.message}" }
                            }
                            .setNegativeButton("Cancel", null).show()
                    }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }
    }

    private fun showPolicyDialog(roomId: String, roomName: String, currentPolicy: String, currentRadius: Int) {
        val options = arrayOf("🔒 Admin only — only you can broadcast", "📡 Open (proximity) — anyone within custom range can broadcast", "🌐 Public — anyone anywhere can broadcast")
        // The selection index maps to a policy: 1 is proximity, 2 is public, and anything else is
        // admin-only.
        val currentIndex = when (currentPolicy) { "proximity" -> 1; "public" -> 2; else -> 0 }
        AlertDialog.Builder(requireContext())
            .setTitle("Broadcast Policy: $roomName")
            .setSingleChoiceItems(options, currentIndex) { dialog, which ->
                when (which) {
                    // Proximity is not written here. The radius dialog writes the policy and the
                    // radius together, and cancelling it leaves the policy as it was.
                    1 -> { showRadiusInputDialog(roomId, currentRadius); dialog.dismiss() }
                    2 -> { database.child("prayerRooms/$roomId/broadcastPolicy").setValue("public").addOnSuccessListener { tvBroadcastStatus.text = "Policy: Public broadcast" }; dialog.dismiss() }
                    else -> { database.child("prayerRooms/$roomId/broadcastPolicy").setValue("admin_only").addOnSuccessListener { tvBroadcastStatus.text = "Policy: Admin only" }; dialog.dismiss() }
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showRadiusInputDialog(roomId: String, currentRadius: Int) {
        val input = EditText(requireContext()).apply {
            hint = "Start radius in meters (e.g., 5, 10, 50, 500)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(currentRadius.toString())
            // minHeight and the padding values are raw pixels, not dp.
            minHeight = 48
            setPadding(10, 10, 10, 10)
            gravity = android.view.Gravity.CENTER_VERTICAL
            setBackgroundResource(R.drawable.edit_text_border)
            textSize = 16f
        }
        val container = FrameLayout(requireContext())
        val padding = 64
        val inputParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            android.view.Gravity.CENTER
        )
        inputParams.setMargins(padding, padding, padding, padding)
        container.addView(input, inputParams)

        AlertDialog.Builder(requireContext())
            .setTitle("📡 Set Start Radius")
            .setMessage("Users within this distance can start a broadcast")
            .setView(container)
            .setPositiveButton("✅ Set") { _, _ ->
                val radiusStr = input.text.toString().trim()
                // Unparseable input keeps the current radius. For example, "abc" saves the
                // existing value, but the "Using default" notice appears only for an empty field.
                val radiusVal = radiusStr.toIntOrNull() ?: currentRadius
                if (radiusStr.isEmpty()) {
                    tvBroadcastStatus.text = "Using default: ${currentRadius}m"
                }
                // A single update writes both keys, so the policy is never set to proximity
                // without a radius.
                database.child("prayerRooms/$roomId").updateChildren(
                    mapOf("broadcastPolicy" to "proximity", "broadcastStartRadius" to radiusVal)
                ).addOnSuccessListener {
                    tvBroadcastStatus.text = "Policy: Open (${radiusVal}m range)"
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showEditRoomDialog(roomId: String) {
        // The edit dialog reuses the register layout, pre-filled from the room's current values.
        database.child("prayerRooms/$roomId").get().addOnSuccessListener { snap ->
            val dialogView    = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_register_room, null)
            val etRoomName    = dialogView.findViewById<EditText>(R.id.etRoomName)
            val etAddress     = dialogView.findViewById<EditText>(R.id.etAddress)
            val etLat         = dialogView.findViewById<EditText>(R.id.etLat)
            val etLng         = dialogView.findViewById<EditText>(R.id.etLng)
            val etRadius      = dialogView.findViewById<EditText>(R.id.etRadius)
            val etQueueRadius = dialogView.findViewById<EditText>(R.id.etQueueRadius)
            val etStartRadius = dialogView.findViewById<EditText>(R.id.etStartRadius)
            val btnUseCurrentLocation = dialogView.findViewById<Button>(R.id.btnUseCurrentLocation)
            etRoomName.setText(snap.child("name").getValue(String::class.java) ?: "")
            etAddress.setText(snap.child("address").getValue(String::class.java) ?: "")
            etLat.setText((snap.child("latitude").getValue(Double::class.java) ?: 0.0).toString())
            etLng.setText((snap.child("longitude").getValue(Double::class.java) ?: 0.0).toString())
            etRadius.setText((snap.child("broadcastRadius").getValue(Long::class.java) ?: 500L).toString())
            // The queue radius falls back to broadcastRadius, then to 500, the same chain
            // confirmRoomDialog uses when it stores a blank queue radius.
            val qr = snap.child("queueRadius").getValue(Long::class.java)
                ?: (snap.child("broadcastRadius").getValue(Long::class.java) ?: 500L)
            etQueueRadius.setText(qr.toString())
            etStartRadius.setText((snap.child("broadcastStartRadius").getValue(Long::class.java) ?: 10L).toString())
            // Unlike the register dialog, this button makes no permission request when the
            // permission is missing.
            btnUseCurrentLocation.setOnClickListener {
                if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    fusedLocationClient.lastLocation.addOnSuccessListener(RegisterRoomLocationCallback(this, etLat, etLng))
                }
            }
            val btnPickFromMap = dialogView.findViewById<Button>(R.id.btnPickFromMap)
            btnPickFromMap.setOnClickListener {
                showMapPickerDialog(etLat, etLng, etRadius)
            }

            AlertDialog.Builder(requireContext())
                .setTitle("✏️ Edit Prayer Room")
                .setView(dialogView)
                .setPositiveButton("✅ Save") { _, _ ->
                    val name      = etRoomName.text.toString().trim()
                    val address   = etAddress.text.toString().trim()
                    val lat       = etLat.text.toString().toDoubleOrNull() ?: 0.0
                    val lng       = etLng.text.toString().toDoubleOrNull() ?: 0.0
                    val radius    = etRadius.text.toString().toIntOrNull() ?: 500
                    val qRadius   = etQueueRadius.text.toString().toIntOrNull() ?: radius
                    val sRadius   = etStartRadius.text.toString().toIntOrNull() ?: 10
                    if (name.isEmpty()) {
                        tvBroadcastStatus.text = "Name is required"
                        return@setPositiveButton
                    }
                    // updateChildren changes only these seven keys, so admin, admins, policy,
                    // suspension and currentBroadcast are kept.
                    database.child("prayerRooms/$roomId").updateChildren(
                        mapOf(
                            "name"                 to name,
                            "address"              to address,
                            "latitude"             to lat,
                            "longitude"            to lng,
                            "broadcastRadius"      to radius,
                            "queueRadius"          to qRadius,
                            "broadcastStartRadius" to sRadius
                        )
                    )
                        .addOnSuccessListener { tvBroadcastStatus.text = "Room updated successfully" }
                        .addOnFailureListener { e -> tvBroadcastStatus.text = "Error: ${e.message}" }
                }
                .setNegativeButton("Cancel", null)
                .show()
        }.addOnFailureListener { e -> tvBroadcastStatus.text = "Could not load room: ${e.message}" }
    }

    private fun showMapPickerDialog(etLat: EditText, etLng: EditText, etRadius: EditText?) {
        val screenHeight  = resources.displayMetrics.heightPixels
        // The map takes 65% of the screen height. On a 2000 px tall screen that is 1300 px.
        val dialogHeight  = (screenHeight * 0.65).toInt()
        val mapView       = WebView(requireContext())

        mapView.settings.apply {
            javaScriptEnabled          = true
            domStorageEnabled          = true
            allowFileAccess            = true
            allowFileAccessFromFileURLs      = true
            allowUniversalAccessFromFileURLs = true
            mixedContentMode           = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        }
        // Returns a 1×1 bitmap as the default video poster, so the WebView is not left with a null
        // one.
        mapView.webChromeClient = object : android.webkit.WebChromeClient() {
            override fun getDefaultVideoPoster(): android.graphics.Bitmap? {
                return android.graphics.Bitmap.createBitmap(1, 1, android.graphics.Bitmap.Config.ARGB_8888)
            }
        }
        // The same picker classes as the Rooms tab, so one map.html contract serves both
        mapView.webViewClient = MapPickerWebViewClient(etLat, etLng, this, etRadius)
        // Exposed to the page as the JavaScript object "Android", with the two methods below.
        mapView.addJavascriptInterface(object {
            @JavascriptInterface
            fun setCoords(lat: Double, lng: Double) {
                // Bridge calls arrive off the main thread, so writing the fields hops to the UI
                // thread.
                activity?.runOnUiThread {
                    etLat.setText(String.format(Locale.US, "%.6f", lat))
                    etLng.setText(String.format(Locale.US, "%.6f", lng))
                }
            }
            @JavascriptInterface
            fun requestLocation() {
                if (ActivityCompat.checkSelfPermission(requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // this@BroadcastFragment is needed because inside this object, "this" is the
                    // bridge object.
                    fusedLocationClient.lastLocation.addOnSuccessListener(MapPickerRequestLocationCallback(mapView, this@BroadcastFragment))
                } else {
                    requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_PERMISSION_REQUEST)
                }
            }
        }, "Android")
        mapView.loadUrl("file:///android_asset/map.html")

        // Update the map's radius circle whenever the radius field changes
        etRadius?.addTextChangedListener(MapPickerRadiusWatcher(mapView))

        val mapContainer = FrameLayout(requireContext()).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dialogHeight
            )
        }
        mapView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mapContainer.addView(mapView)

        val pickerDialog = AlertDialog.Builder(requireContext())
            .setTitle("📍 Tap map to pick location")
            .setView(mapContainer)
            .setPositiveButton("✅ Confirm") { _, _ -> mapView.destroy() }
            .setNegativeButton("Cancel")    { _, _ -> mapView.destroy() }
            .create()

        // Force the dialog window to the desired height
        pickerDialog.setOnShowListener {
            // Applied in the show listener because the window's final size is set only once the
            // dialog is showing. The container's height is set to match so the WebView fills it.
            pickerDialog.window?.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                dialogHeight
            )
            // After layout, ensure container has height and WebView fills it
            mapContainer.layoutParams.height = dialogHeight
            mapContainer.requestLayout()
            // The post calls log the measured sizes after the next layout pass.
            mapContainer.post {
                Log.d("MapPicker", "container size after show: ${mapContainer.width}x${mapContainer.height}")
            }
            mapView.post {
                Log.d("MapPicker", "webview size after show: ${mapView.width}x${mapView.height}")
            }
        }
        pickerDialog.show()
    }
}
