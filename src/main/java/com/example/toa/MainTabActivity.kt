package com.example.toa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.FirebaseMessaging

class MainTabActivity : AppCompatActivity() {

    internal lateinit var bottomNav: BottomNavigationView
    private lateinit var tvUserEmail: TextView
    
    // Global mini player bar shown whenever listening to an auto-play stream
    private lateinit var globalListeningBar: LinearLayout
    private lateinit var tvGlobalListenLabel: TextView
    private lateinit var btnGlobalStopListen: Button
    
    // Network status bar
    private lateinit var networkStatusBar: LinearLayout
    private lateinit var tvNetworkStatus: TextView
    private lateinit var btnNetworkAction: Button
    private var isNetworkAvailable = true
    private lateinit var connectivityManager: ConnectivityManager
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Starting at ONLINE with the bar hidden means the first check changes the UI only when the
     * device is not online.
     */
    private var lastNetworkState: NetworkState = NetworkState.ONLINE
    private var networkLostRunnable: Runnable? = null
    private val networkLostHandler = Handler(Looper.getMainLooper())
    
    private enum class NetworkState { ONLINE, OFFLINE, CAPTIVE_PORTAL }
    
    private var locationPermissionBar: LinearLayout? = null
    private var globalBroadcastDbListener: ValueEventListener? = null
    // The activeBroadcasts listener, removed in onDestroy.
    private var activeBroadcastsListener: ValueEventListener? = null
    private var globalMonitorStarted = false
    // Tracks rooms that currently have an active broadcast detected by the global monitor.
    // Used to detect NEW broadcasts (room appears in active set when it wasn't before).
    private val activeBroadcastRooms = mutableSetOf<String>()
    // Location used by the global monitor — updated whenever we have a valid fix.
    internal var currentLocation: Location? = null
    // Shared manager instance, destroyed in onDestroy
    lateinit var broadcastManager: LiveBroadcastManager
    
    private lateinit var localManager: LiveBroadcastManager
    
    // The notices ActiveBroadcastListener posts: a live room nearby gets NotificationHelper's broadcast-start notice.
    internal val notificationService = NotificationService()
    internal inner class NotificationService {
        fun showPrayerSessionNotification(roomName: String, roomId: String, broadcasterId: String, distance: Float) =
            NotificationHelper.notifyBroadcastStart(this@MainTabActivity, roomId, roomName)
    }

    internal lateinit var fusedLocationClient: FusedLocationProviderClient

    // Status receiver: broadcast updates from AudioStreamService
    private val statusReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // The action check also guards against a null intent, which the filter alone does not
            // exclude.
            if (intent == null || intent.action != "com.example.toa.LISTEN_STATUS_UPDATE") return
            val isListening = intent.getBooleanExtra("is_listening", false)
            val msg = intent.getStringExtra("status_msg") ?: ""
            Log.d("MainTabActivity", "BROADCAST_STATUS isListening=$isListening msg=$msg")
            
            runOnUiThread {
                if (isListening) {
                    showGlobalListeningBar(msg)
                    val roomsFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? RoomsFragment
                    roomsFragment?.updateListeningStatus(msg)
                } else {
                    hideGlobalListeningBar()
                    val roomsFragment = supportFragmentManager.findFragmentById(R.id.fragment_container) as? RoomsFragment
                    roomsFragment?.syncListeningState()
                    roomsFragment?.onBroadcastStoppedExternally()
                }
            }
        }
    }
    
    // Fragment references
    private val homeFragment = HomeFragment()
    private val roomsFragment = RoomsFragment()
    /**
     * The map fragment is created only when its tab is first selected.
     */
    private val geofenceMapFragment by lazy { GeofenceMapFragment() }
    private val broadcastFragment = BroadcastFragment()
    private val settingsFragment = SettingsFragment()

    // Expose listener manager so child fragments use the shared instance — SAFE accessor
    val listenerManager: LiveBroadcastManager
        get() {
            // Prefers the service's manager while the service exists and falls back to the
            // activity's own instance. Callers never get null, but successive reads can return
            // different objects as the service starts or stops.
            val service = AudioStreamService.getInstance()
            return if (service != null) {
                service.getListenerManager() ?: localManager
            } else {
                localManager
            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        
        try {
            Log.d("MainTabActivity", "=== onCreate START ===")
            
            // Apply dark mode preference
            val darkModePref = SettingsFragment.getDarkModePreference(this)
            when (darkModePref) {
                "light" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                "dark" -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
                else -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
            }
            Log.d("MainTabActivity", "Dark mode preference applied: $darkModePref")
            
            // Redirect to login if no user is signed in
            val currentUser = Firebase.auth.currentUser
            // Returning before setContentView leaves every lateinit view and manager
            // uninitialized. onDestroy still runs after finish(), which is why it checks
            // isInitialized, null-checks the callback, and wraps each unregister call in try.
            if (currentUser == null) {
                Log.d("MainTabActivity", "No user logged in, redirecting to LoginActivity")
                startActivity(Intent(this, LoginActivity::class.java))
                finish()
                return
            }
            Log.d("MainTabActivity", "Auth check passed: uid=${currentUser.uid}, anonymous=${currentUser.isAnonymous}")

            setContentView(R.layout.activity_main_tab)
            Log.d("MainTabActivity", "Content view set")
            
            // Initialize views
            bottomNav = findViewById(R.id.bottom_navigation)
            tvUserEmail = findViewById(R.id.tvUserEmail)
            Log.d("MainTabActivity", "Views found: bottomNav=${::bottomNav.isInitialized}, tvUserEmail=${::tvUserEmail.isInitialized}")
            
            // Display user email or guest nickname with null-safety
            val displayName = when {
                // Guests show the stored nickname, or "Guest" if none is stored. Email users show
                // the part before '@', so "name@host" shows "name".
                currentUser.isAnonymous -> {
                    val prefs = getSharedPreferences("toa_prefs", MODE_PRIVATE)
                    prefs.getString("guest_nickname", "Guest") ?: "Guest"
                }
                currentUser.email != null -> currentUser.email?.split('@')?.getOrNull(0) ?: "User"
                else -> "User"
            }
            tvUserEmail.text = displayName
            Log.d("MainTabActivity", "User email set: ${tvUserEmail.text}")

            // Initialize location client
            fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
            Log.d("MainTabActivity", "Location client initialized")
            updateCurrentLocation()
            Log.d("MainTabActivity", "Location updated")
            
            // Schedule background worker for checking broadcasts
            BroadcastCheckWorker.schedule(this)
            Log.d("MainTabActivity", "BroadcastCheckWorker scheduled")
            
            // Schedule the prayer queue auto-fill worker
            PrayerQueueAutoFillWorker.schedule(this)
            Log.d("MainTabActivity", "PrayerQueueAutoFillWorker scheduled")
            
            // The token is saved under the signed-in uid: onNewToken often runs before any sign-in.
            FirebaseMessaging.getInstance().token
                .addOnSuccessListener(FcmTokenPersister)
                .addOnFailureListener { e -> Log.w("MainTabActivity", "FCM token error: ${e.message}") }
            Log.d("MainTabActivity", "FCM token request initiated")
            
            // Pre-seed activeBroadcastRooms with broadcasts already active at startup,
            // so the global monitor does not treat them as new.
            Firebase.database.reference.child("prayerRooms").get()
                .addOnSuccessListener { snap ->
                    val uid = Firebase.auth.currentUser?.uid ?: ""
                    // Only active rooms that this user may receive, according to RoomAccess, are
                    // seeded. The uid falls back to an empty string if sign-in was lost in
                    // between.
                    for (roomSnap in snap.children) {
                        val isActive = roomSnap.child("webrtc/isActive").getValue(Boolean::class.java) ?: false
                        if (isActive) {
                            // Only seed rooms this user can actually receive.
                            if (com.example.toa.RoomAccess.canReceive(roomSnap, uid)) {
                                roomSnap.key?.let { activeBroadcastRooms.add(it) }
                            }
                        }
                    }
                    Log.d("MainTabActivity", "Pre-seeded activeBroadcastRooms: $activeBroadcastRooms")
                }
                .addOnFailureListener { e ->
                    Log.w("MainTabActivity", "Error pre-seeding broadcasts: ${e.message}")
                }
            Log.d("MainTabActivity", "Pre-seed broadcast rooms initiated")
            
            // Create managers eagerly so they can be registered in ManagerRegistry immediately
            Log.d("MainTabActivity", "Creating WebRTC managers EAGERLY to ensure singleton pattern...")
            // The activity and listener roles share one object: localManager is assigned
            // broadcastManager, and both registry slots receive the same instance.
            if (!this::broadcastManager.isInitialized) {
                broadcastManager = LiveBroadcastManager(this)
                Log.d("MainTabActivity", "✓ Manager created: ${System.identityHashCode(broadcastManager)}")
            }
            
            // localManager is the same instance as broadcastManager
            if (!this::localManager.isInitialized) {
                localManager = broadcastManager
                Log.d("MainTabActivity", "✓ Local manager references same instance: ${System.identityHashCode(localManager)}")
            }
            
            // Register BOTH broadcast and listener managers globally for all fragments/services to access
            val broadcasterMgr = broadcastManager
            val listenerMgr = localManager
            ManagerRegistry.setBroadcasterManager(broadcasterMgr)
            ManagerRegistry.setListenerManager(listenerMgr)
            Log.d("MainTabActivity", "✓ Managers registered globally - SAME instance: ${System.identityHashCode(broadcasterMgr)}")

            // This must run after the managers are registered, because setListenerManagerCallbacks
            // reads listenerManager, which needs localManager.
            setupSharedListenerManager()
            Log.d("MainTabActivity", "Shared listener manager setup complete")

            // Start background scanning service — only once location permission is granted.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // Scanning starts here only when location permission is already granted; otherwise
                // it starts from onRequestPermissionsResult.
                AudioStreamService.startScanning(this)
                Log.d("MainTabActivity", "AudioStreamService.startScanning() called")
            } else {
                // Permission not yet granted — startScanning() is called from onRequestPermissionsResult
                Log.d("MainTabActivity", "Deferring AudioStreamService.startScanning() - waiting for location permission")
            }
            
            // Setup active broadcast listener (centralized)
            setupActiveBroadcastListener()
            Log.d("MainTabActivity", "Active broadcast listener setup complete")
            
            // Clean up stale broadcasts from ALL rooms on app startup
            cleanupAllStaleBroadcasts()
            Log.d("MainTabActivity", "All stale broadcasts cleanup initiated")
            
            // Clean up stale broadcasts from THIS user's own rooms
            cleanupStaleBroadcasts()
            Log.d("MainTabActivity", "Own stale broadcasts cleanup initiated")

            // Start the global broadcast monitor (runs for the full app session).
            if (!globalMonitorStarted) startGlobalBroadcastMonitor()
            Log.d("MainTabActivity", "Global broadcast monitor started")

            // Schedule periodic offline broadcast discovery
            OfflineBroadcastDiscoveryWorker.schedulePeriodicDiscovery(this)
            Log.d("MainTabActivity", "Periodic offline broadcast discovery scheduled")

            // Register status receiver for WebRTC broadcast messages (with RECEIVER_NOT_EXPORTED flag)
            val filter = IntentFilter("com.example.toa.LISTEN_STATUS_UPDATE")
            // The flagged registerReceiver overload is required from API 33 on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+ requires explicit export flag
                // RECEIVER_NOT_EXPORTED = 0x4, RECEIVER_EXPORTED = 0x2
                registerReceiver(statusReceiver, filter, Context.RECEIVER_NOT_EXPORTED)
            } else {
                @Suppress("DEPRECATION")
                registerReceiver(statusReceiver, filter)
            }
            Log.d("MainTabActivity", "Status receiver registered")

            // Load default fragment
            if (savedInstanceState == null) {
                // On recreation the fragment manager restores the previous fragment, so home is
                // loaded only on a fresh start.
                loadFragment(homeFragment)
                Log.d("MainTabActivity", "Home fragment loaded")
            }

            // Setup bottom navigation
            bottomNav.setOnItemSelectedListener { item ->
                Log.d("MainTabActivity", "Bottom nav item selected: ${item.itemId}")
                when (item.itemId) {
                    R.id.nav_home -> loadFragment(homeFragment)
                    R.id.nav_rooms -> loadFragment(roomsFragment)
                    R.id.nav_map -> loadFragment(geofenceMapFragment)
                    R.id.nav_broadcast -> {
                        loadFragment(broadcastFragment)
                    }
                    R.id.nav_settings -> loadFragment(settingsFragment)
                }
                // Returning true lets the navigation bar mark the item as selected.
                true
            }
            Log.d("MainTabActivity", "Bottom nav listener set")

            // Handle deep-link from notification (e.g. "listen to room X")
            intent?.let { 
                Log.d("MainTabActivity", "Handling notification intent")
                handleNotificationIntent(it) 
            }
            
            Log.d("MainTabActivity", "=== onCreate COMPLETE ===")
            
        } catch (e: Exception) {
            // Any exception skips every later setup step. The dialog cannot be dismissed except
            // with OK, which closes the activity, and the stack trace is cut to 500 characters.
            Log.e("MainTabActivity", "FATAL ERROR in onCreate: ${e.message}", e)
            e.printStackTrace()
            
            // Show a helpful error dialog to the user
            runOnUiThread {
                try {
                    AlertDialog.Builder(this)
                        .setTitle("Startup Error")
                        .setMessage("Error initializing app:\n${e.message}\n\n${e.stackTraceToString().take(500)}")
                        .setCancelable(false)
                        .setPositiveButton("OK") { _, _ -> finish() }
                        .show()
                } catch (dialogError: Exception) {
                    Log.e("MainTabActivity", "Could not show error dialog: ${dialogError.message}")
                    finish() // At least close the app
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later getIntent calls return this intent rather than the one the
        // activity was launched with.
        setIntent(intent)  // update so getIntent() returns the new one
        handleNotificationIntent(intent)
    }

    private fun handleNotificationIntent(intent: Intent) {
        // Handle deep link: toa://room/ROOMID?name=RoomName
        val deepLink = intent.data
        if (deepLink != null && deepLink.scheme == "toa" && deepLink.host == "room") {
            // A deep link without a path segment is ignored. A missing name parameter falls back
            // to "Room". Each branch returns, so one intent triggers at most one action.
            val roomId = deepLink.lastPathSegment ?: return
            val roomName = deepLink.getQueryParameter("name") ?: "Room"
            Log.d("MainTabActivity", "Deep link: toa://room/$roomId ($roomName)")
            // Navigate to rooms fragment and open the room
            RoomsFragment.pendingOpenRoomId = roomId
            // The pending room id is set before the tab changes, because setting selectedItemId
            // runs the nav listener, which loads RoomsFragment.
            bottomNav.selectedItemId = R.id.nav_rooms
            // A Rooms tab already shown is not reloaded: it renders its rooms again to open the link.
            (supportFragmentManager.findFragmentById(R.id.fragment_container) as? RoomsFragment)
                ?.run { lastRoomsSnapshot?.let { renderRooms(it) } }
            return
        }
        
        val openBroadcastId = intent.getStringExtra(EXTRA_OPEN_BROADCAST_ROOM_ID)
        if (!openBroadcastId.isNullOrEmpty()) {
            // The extra is removed so that re-reading this same intent does not select the
            // broadcast room again.
            intent.removeExtra(EXTRA_OPEN_BROADCAST_ROOM_ID)
            BroadcastFragment.pendingSelectRoomId = openBroadcastId
            bottomNav.selectedItemId = R.id.nav_broadcast
            return
        }
        val roomId = intent.getStringExtra("start_listening_room_id") ?: return
        val roomName = intent.getStringExtra("start_listening_room_name") ?: "Room"
        // Removed once read, so a recreated activity does not start listening again.
        intent.removeExtra("start_listening_room_id")

        Log.d("MainTabActivity", "Notification tapped: start listening to $roomId ($roomName)")

        // If the same room is already playing, only the tab changes; listening is not restarted.
        val manager = listenerManager

        // Already listening to this room → just show the bar, no restart
        if (manager.isCurrentlyListening() && manager.currentListenRoomId() == roomId) {
            Toast.makeText(this, "🔊 Already listening to $roomName", Toast.LENGTH_SHORT).show()
            bottomNav.selectedItemId = R.id.nav_rooms
            return
        }
        
        // Look up the room's broadcaster before starting to listen
        val currentUserId = Firebase.auth.currentUser?.uid ?: ""
        Firebase.database.reference.child("prayerRooms/$roomId/webrtc/broadcasterId").get()
            .addOnSuccessListener { snap ->
                val broadcasterId = snap.getValue(String::class.java) ?: ""
                // This stops the device from listening to its own broadcast. With an empty uid the
                // check is skipped. If the read fails, listening is not started.
                if (currentUserId.isNotEmpty() && broadcasterId == currentUserId) {
                    Log.d("MainTabActivity", "Skipping listen to $roomId — this device is the broadcaster")
                    return@addOnSuccessListener
                }
                AudioStreamService.autoStartListening(this, roomId, roomName)
                bottomNav.selectedItemId = R.id.nav_rooms
            }
    }
    
    override fun onResume() {
        super.onResume()
        // Hide permission bar if permission was granted while app was backgrounded
        locationPermissionBar?.let {
            // The bar is null until setupSharedListenerManager has run.
            val granted = ContextCompat.checkSelfPermission(
                this, android.Manifest.permission.ACCESS_FINE_LOCATION
            ) == android.content.pm.PackageManager.PERMISSION_GRANTED
            it.visibility = if (granted) View.GONE else View.VISIBLE
        }
    }
    
    override fun onDestroy() {
        super.onDestroy()
        
        try { unregisterReceiver(statusReceiver) } catch (_: Exception) { /* already unregistered */ }
        
        // Unregister network callback safely
        networkLostRunnable?.let { networkLostHandler.removeCallbacks(it) }
        // The pending offline runnable is removed first, so it cannot touch views after destroy.
        try {
            networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        } catch (_: Exception) { /* already unregistered */ }
        
        // Remove global broadcast monitor listener to prevent leaks
        globalBroadcastDbListener?.let { Firebase.database.reference.child("prayerRooms").removeEventListener(it) }
        globalBroadcastDbListener = null
        activeBroadcastsListener?.let { Firebase.database.reference.child("activeBroadcasts").removeEventListener(it) }
        activeBroadcastsListener = null
        
        // Cleanup WebRTC managers ONLY if service is not running
        val serviceInstance = AudioStreamService.getInstance()
        // The manager is destroyed here only when no AudioStreamService instance exists.
        if (serviceInstance == null && this::localManager.isInitialized) {
            localManager.destroy()
        }
        // The same instance as localManager: the service keeps using it while it runs.
        if (serviceInstance == null) try {
            broadcastManager.destroy()
        } catch (_: Exception) {}
    }

    /**
     * Stale broadcast cleanup for rooms where THIS user is the broadcaster.
     * 
     * For each active broadcast owned by this user whose heartbeat is stale,
     * the room's broadcast flags are cleared.
     * 
     * Called on app startup.
     */
    private fun cleanupStaleBroadcasts() {
        // Returns without doing anything when no user is signed in. Only rooms whose broadcasterId
        // equals this uid are touched.
        val currentUid = Firebase.auth.currentUser?.uid ?: return
        
        Log.d(STALE_CLEANUP_TAG, "🧹 Starting stale broadcast cleanup for user: $currentUid")
        
        // Step 1: Find all active broadcasts
        findActiveBroadcasts { broadcasts ->
            var cleanedCount = 0
            
            for (broadcast in broadcasts) {
                if (isBroadcasterOwner(broadcast.roomId, broadcast.broadcasterId, currentUid)) {
                    if (isHeartbeatStale(broadcast.heartbeatTimestamp)) {
                        Log.d(STALE_CLEANUP_TAG, "  └─ Room ${broadcast.roomId}: STALE (heartbeat ${System.currentTimeMillis() - broadcast.heartbeatTimestamp}ms old)")
                        
                        if (cleanupStaleRoom(broadcast.roomId)) {
                            cleanedCount++
                        }
                    } else {
                        Log.d(STALE_CLEANUP_TAG, "  └─ Room ${broadcast.roomId}: Fresh (heartbeat recent)")
                    }
                } else {
                    Log.d(STALE_CLEANUP_TAG, "  └─ Room ${broadcast.roomId}: Not owned by this user (skipped)")
                }
            }
            
            // Step 2: Log cleanup result
            logCleanupResult(broadcasts.size, cleanedCount)
        }
    }
    
    /**
     * Fetch all rooms with active broadcasts.
     * Callback receives: list of RoomBroadcastState objects (empty on failure)
     */
    private fun findActiveBroadcasts(callback: (List<RoomBroadcastState>) -> Unit) {
        val db = Firebase.database.reference
        
        db.child("prayerRooms").get()
            .addOnSuccessListener { snapshot ->
                val activeBroadcasts = mutableListOf<RoomBroadcastState>()
                
                // Parse all rooms and extract broadcast state
                for (roomSnap in snapshot.children) {
                    val roomId = roomSnap.key ?: continue
                    
                    val webrtcData = roomSnap.child("webrtc")
                    val isActive = webrtcData.child("isActive").getValue(Boolean::class.java) ?: false
                    
                    if (!isActive) continue  // Not active; skip
                    
                    val broadcasterId = webrtcData.child("broadcasterId").getValue(String::class.java) ?: ""
                    // A missing heartbeat is read as 0L, which isHeartbeatStale treats as stale.
                    val heartbeatTs = webrtcData.child("broadcasterHeartbeat").getValue(Long::class.java) ?: 0L
                    
                    val listeners = webrtcData.child("listeners")
                    val hasListeners = listeners.exists()
                    
                    activeBroadcasts.add(
                        RoomBroadcastState(
                            roomId = roomId,
                            isActive = isActive,
                            broadcasterId = broadcasterId,
                            heartbeatTimestamp = heartbeatTs,
                            hasListeners = hasListeners
                        )
                    )
                }
                
                callback(activeBroadcasts)
            }
            .addOnFailureListener { e ->
                Log.e(STALE_CLEANUP_TAG, "❌ Failed to fetch active broadcasts: ${e.message}", e)
                callback(emptyList())
            }
    }
    
    /**
     * Detect if current user is the broadcaster of this room.
     * Returns true if broadcasterId matches currentUid and is not empty.
     */
    private fun isBroadcasterOwner(roomId: String, broadcasterId: String, currentUid: String): Boolean {
        // An empty broadcasterId never counts as owned, even when compared against an empty uid.
        val isOwned = broadcasterId == currentUid && broadcasterId.isNotEmpty()
        Log.d(STALE_CLEANUP_TAG, "    Ownership check: room=$roomId, broadcaster=$broadcasterId, currentUid=$currentUid → owns=$isOwned")
        return isOwned
    }
    
    /**
     * Detect if heartbeat is stale (120 second threshold).
     * A missing heartbeat (timestamp 0) counts as stale.
     */
    private fun isHeartbeatStale(heartbeatTs: Long): Boolean {
        if (heartbeatTs == 0L) {
            Log.d(STALE_CLEANUP_TAG, "    Heartbeat check: No heartbeat found (timestamp=0) → STALE")
            return true  // No heartbeat = definitely stale
        }
        
        val age = System.currentTimeMillis() - heartbeatTs
        // The comparison is strictly greater than. For example, a heartbeat 150000 ms old is
        // stale, but one exactly 120000 ms old is not.
        val isStale = age > STALE_HEARTBEAT_THRESHOLD_MS
        Log.d(STALE_CLEANUP_TAG, "    Heartbeat check: age=${age}ms, threshold=${STALE_HEARTBEAT_THRESHOLD_MS}ms → stale=$isStale")
        return isStale
    }
    
    /**
     * Clean up a stale room by clearing its broadcast-related fields in Firebase:
     * currentBroadcast, webrtc/isActive, webrtc/listeners and webrtc/broadcasterHeartbeat.
     * 
     * The writes are asynchronous; the result compares the success count at return time.
     */
    private fun cleanupStaleRoom(roomId: String): Boolean {
        val db = Firebase.database.reference
        var successCount = 0
        val totalOps = 3
        
        // The four writes below are independent, not one update. Each can succeed or fail on its
        // own, so a room can end up partly cleared.
        Log.d(STALE_CLEANUP_TAG, "  🧹 Cleaning room $roomId...")
        
        // 1. Clear currentBroadcast node
        db.child("prayerRooms/$roomId/currentBroadcast").updateChildren(
            mapOf("isActive" to false, "broadcastId" to "", "broadcasterId" to "", "chunkIndex" to 0, "latestChunkData" to "", "chunkTimestamp" to 0L)
        ).addOnSuccessListener {
            Log.d(STALE_CLEANUP_TAG, "    ✓ Cleared currentBroadcast")
            successCount++
            if (successCount == totalOps) {
                Log.d(STALE_CLEANUP_TAG, "  ✅ All cleanup operations completed for room $roomId")
            }
        }.addOnFailureListener { e ->
            Log.e(STALE_CLEANUP_TAG, "    ✗ Failed to clear currentBroadcast: ${e.message}")
        }
        
        // 2. Clear webrtc isActive flag
        db.child("prayerRooms/$roomId/webrtc/isActive").setValue(false)
            .addOnSuccessListener {
                Log.d(STALE_CLEANUP_TAG, "    ✓ Cleared webrtc/isActive")
                successCount++
            }.addOnFailureListener { e ->
                Log.e(STALE_CLEANUP_TAG, "    ✗ Failed to clear webrtc/isActive: ${e.message}")
            }
        
        // 3. Clear listeners map (no point listening to inactive broadcast)
        db.child("prayerRooms/$roomId/webrtc/listeners").removeValue()
            .addOnSuccessListener {
                Log.d(STALE_CLEANUP_TAG, "    ✓ Cleared webrtc/listeners")
                successCount++
            }.addOnFailureListener { e ->
                Log.e(STALE_CLEANUP_TAG, "    ✗ Failed to clear listeners: ${e.message}")
            }
        
        // 4. Clear broadcasterHeartbeat timestamp
        db.child("prayerRooms/$roomId/webrtc/broadcasterHeartbeat").removeValue()
            .addOnSuccessListener {
                Log.d(STALE_CLEANUP_TAG, "    ✓ Cleared webrtc/broadcasterHeartbeat")
            }.addOnFailureListener { e ->
                Log.e(STALE_CLEANUP_TAG, "    ✗ Failed to clear heartbeat: ${e.message}")
            }
        
        return successCount == totalOps
    }
    
    /**
     * Check whether a room's broadcast flags were cleared.
     * The query is asynchronous; the result reflects the state at return time.
     */
    private fun verifyCleanupSuccess(roomId: String): Boolean {
        val db = Firebase.database.reference
        var verified = false
        db.child("prayerRooms/$roomId")
            .get()
            .addOnSuccessListener { snap ->
                val isActive = snap.child("webrtc/isActive").getValue(Boolean::class.java) ?: false
                val hasListeners = snap.child("webrtc/listeners").exists()
                verified = !isActive && !hasListeners
                if (verified) {
                    Log.d(STALE_CLEANUP_TAG, "  ✅ CLEANUP VERIFIED: Room $roomId is now clean")
                } else {
                    Log.e(STALE_CLEANUP_TAG, "  ❌ CLEANUP VERIFICATION FAILED: Room $roomId still shows active!")
                }
            }
            .addOnFailureListener { e ->
                Log.e(STALE_CLEANUP_TAG, "    ✗ Verification query failed: ${e.message}")
                verified = false
            }
        return verified
    }
    
    /**
     * MANUAL CLEANUP: User can trigger from UI if they suspect zombie state.
     */
    fun onManualCleanupClick(roomId: String) {
        Log.d(STALE_CLEANUP_TAG, "🔨 Manual cleanup triggered for room: $roomId")
        val success = cleanupStaleRoom(roomId)
        runOnUiThread {
            val msg = if (success) "✅ Manual cleanup completed" else "⚠️ Cleanup had issues (check logs)"
            Log.d(STALE_CLEANUP_TAG, msg)
        }
    }

    /**
     * Log cleanup statistics to logcat and to AppLogger.
     */
    private fun logCleanupResult(totalRooms: Int, cleanedRooms: Int) {
        val logger = AppLogger.get()
        val msg = "🧹 Cleanup complete: Scanned $totalRooms active broadcasts, cleaned $cleanedRooms stale rooms"
        Log.d(STALE_CLEANUP_TAG, msg)
        logger.d(STALE_CLEANUP_TAG, msg)
    }
    
    /**
     * Clean up stale broadcasts from ALL rooms, regardless of broadcaster.
     * 
     * Clears broadcasts whose heartbeat is older than 120 seconds.
     */
    private fun cleanupAllStaleBroadcasts() {
        // This runs in parallel with cleanupStaleBroadcasts, and each reads prayerRooms on its
        // own. This pass skips rooms with no heartbeat at all (heartbeat > 0 below). The per-user
        // pass treats a missing heartbeat as stale, so an owned room with no heartbeat is cleared
        // only there.
        val db = Firebase.database.reference
        val now = System.currentTimeMillis()
        // This is the same 120 s value as STALE_HEARTBEAT_THRESHOLD_MS but a separate literal;
        // changing one does not change the other.
        val staleThresholdMs = 120_000L // 120 seconds
        
        db.child("prayerRooms").get()
            .addOnSuccessListener { roomsSnapshot ->
                // Collect all orphaned active broadcasts in a single update
                val orphansUpdate = mutableMapOf<String, Any>()
                
                for (roomSnapshot in roomsSnapshot.children) {
                    val roomId = roomSnapshot.key ?: continue
                    
                    val webrtc = roomSnapshot.child("webrtc")
                    val heartbeat = webrtc.child("broadcasterHeartbeat").getValue(Long::class.java) ?: 0L
                    val isActive = webrtc.child("isActive").getValue(Boolean::class.java) ?: false
                    
                    // If broadcast is marked as active but heartbeat is stale, clear it
                    if (isActive && heartbeat > 0) {
                        // Age is device time minus the stored timestamp, so any offset in the
                        // device clock shifts it directly. An age of exactly 120000 ms is not
                        // stale.
                        val age = now - heartbeat
                        if (age > staleThresholdMs) {
                            orphansUpdate["prayerRooms/$roomId/webrtc/isActive"] = false
                            orphansUpdate["prayerRooms/$roomId/currentBroadcast/isActive"] = false
                            Log.w("MainTabActivity", "Clearing stale broadcast in room $roomId (age: ${age}ms)")
                        }
                    }
                }
                
                // Clear all stale broadcasts at once if any found
                if (orphansUpdate.isNotEmpty()) {
                    // A single multi-path updateChildren writes every collected path together, so
                    // rooms are not left half-cleared by this pass.
                    db.updateChildren(orphansUpdate)
                        .addOnSuccessListener {
                            // Each stale room adds two paths, so halving gives the room count: 3
                            // rooms produce 6 entries and log 3.
                            Log.d("MainTabActivity", "Cleared ${orphansUpdate.size / 2} stale broadcast flags")
                        }
                        .addOnFailureListener { e ->
                            Log.w("MainTabActivity", "Failed to clear stale broadcasts: ${e.message}")
                        }
                }
            }
            .addOnFailureListener { e ->
                Log.w("MainTabActivity", "Failed to cleanup all stale broadcasts: ${e.message}")
            }
    }

    /**
     * Views are looked up before setupNetworkMonitoring and setListenerManagerCallbacks, because
     * the first network check and the status callbacks write to them.
     */
    private fun setupSharedListenerManager() {
        // Global listening bar (shared across both manager instances)
        globalListeningBar = findViewById(R.id.globalListeningBar)
        tvGlobalListenLabel = findViewById(R.id.tvGlobalListenLabel)
        btnGlobalStopListen = findViewById(R.id.btnGlobalStopListen)
        
        // Network status bar
        networkStatusBar = findViewById(R.id.networkStatusBar)
        tvNetworkStatus = findViewById(R.id.tvNetworkStatus)
        // If the layout has no action button, a detached Button takes its place. Network updates
        // then go to a view that is not on screen instead of failing on null.
        btnNetworkAction = findViewById<Button>(R.id.btnNetworkAction) ?: Button(this)
        
        // Monitor network connectivity
        setupNetworkMonitoring()
        
        // Location permission warning bar — shown if user denied location
        locationPermissionBar = findViewById(R.id.locationPermissionBar)
        findViewById<Button>(R.id.btnGrantLocation).setOnClickListener {
            // REQUEST_LOCATION_PERMISSION must match the check in onRequestPermissionsResult, which
            // starts scanning once permission is granted.
            requestPermissions(arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), REQUEST_LOCATION_PERMISSION)
        }
        
        // Setup listening status callbacks
        setListenerManagerCallbacks()
        
        btnGlobalStopListen.setOnClickListener {
            // Route through AudioStreamService so mic service also stops
            AudioStreamService.stopListening(this)
            hideGlobalListeningBar()
            // Notify the currently open rooms fragment (if visible) to sync its stop button
            val frag = supportFragmentManager.findFragmentById(R.id.fragment_container)
            (frag as? RoomsFragment)?.syncListeningState()
        }
    }
    
    /**
     * Setup callback bindings for listener status updates and broadcast ended events.
     * MUST be called after listenerManager is initialized.
     */
    fun setListenerManagerCallbacks() {
        // The callbacks attach to whatever instance listenerManager returns at this moment. A
        // manager supplied later by the service receives them only if this method is called again.
        listenerManager.onListenStatus = { msg ->
            runOnUiThread {
                tvGlobalListenLabel.text = "🔊 $msg"
                // The bar is reopened only while actually listening, so a status message that
                // arrives after a stop updates the label without showing the bar again.
                if (listenerManager.isCurrentlyListening()) globalListeningBar.visibility = View.VISIBLE
                (supportFragmentManager.findFragmentById(R.id.fragment_container) as? RoomsFragment)
                    ?.updateListeningStatus(msg)
            }
        }

        // stopListening runs on the callback's own thread; only the view changes are moved to the
        // UI thread.
        listenerManager.onBroadcastStopped = {
            // Stop AudioStreamService (mic + WebRTC)
            AudioStreamService.stopListening(this)
            runOnUiThread {
                hideGlobalListeningBar()
                (supportFragmentManager.findFragmentById(R.id.fragment_container) as? RoomsFragment)
                    ?.also { fragment ->
                        // Update status text first, then reset button state
                        fragment.updateListeningStatus("📴 Broadcast ended")
                        fragment.onBroadcastStoppedExternally()
                    }
            }
        }
    }

    // ── Centralized Broadcast Trigger System ──────────────────────────────────
    private fun setupActiveBroadcastListener() {
        // Ensure auth is ready BEFORE attaching listener
        val uid = Firebase.auth.currentUser?.uid
        
        // onCreate has already returned when no user is signed in, so this branch covers sign-in
        // being lost in between. No listener is attached then.
        if (uid == null) {
            // Auth not ready — log error and don't attach listener
            Log.e("[BROADCAST]", "❌ CRITICAL: Auth not ready when setupActiveBroadcastListener called")
            Log.e("[BROADCAST]", "Firebase rules cannot be evaluated without auth.uid. Aborting listener setup.")
            Toast.makeText(this, "❌ Auth not ready - broadcast listener cannot start", Toast.LENGTH_SHORT).show()
            return
        }
        
        // Auth ready - safe to attach listener
        Log.d("[BROADCAST]", "✓ Auth ready: uid=$uid - Safe to attach listener")
        val logger = AppLogger.get()
        activeBroadcastsListener = Firebase.database.reference
            .child("activeBroadcasts")
            .addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    logger.d("[BROADCAST]", "Active broadcasts updated: ${snapshot.childrenCount}")
                }
                
                override fun onCancelled(error: DatabaseError) {
                    logger.d("[BROADCAST]", "Active broadcast listener cancelled: ${error.message}")
                    handleFirebaseAuthError(error)
                }
            })
    }

    /**
     * Returns true when auto-play has no delay and the user has not declined
     * this specific broadcast.
     */
    fun autoStartPlaysImmediately(roomId: String, broadcastTs: Long = 0L): Boolean {
        // Any nonzero auto-play delay returns false, even for a broadcast that was not declined.
        // For example, a 5 s delay gives false.
        if (SettingsFragment.getAutoplayDelaySeconds(this) != 0) return false
        return !AudioStreamService.isAudioDeclined(this, roomId, broadcastTs)
    }

    // ── Global listening bar helpers ─────────────────────────────────────────
    fun showGlobalListeningBar(label: String) {
        // A blank room name counts as absent. For example, label "🔊 Listening: Choir" in room
        // "Hall" becomes "🔊 Listening to: Hall • Choir", while a blank room name gives "🔊 Choir".
        val roomName = listenerManager.currentListenRoomName().takeIf { it.isNotBlank() }
        val cleanStatus = label
            .removePrefix("🔊")
            .trim()
            .removePrefix("Listening:")
            .trim()
        
        tvGlobalListenLabel.text = when {
            roomName != null && cleanStatus.isNotEmpty() -> "🔊 Listening to: $roomName • $cleanStatus"
            roomName != null -> "🔊 Listening to: $roomName"
            else -> "🔊 $cleanStatus"
        }
        
        globalListeningBar.visibility = View.VISIBLE
    }
    fun hideGlobalListeningBar() { globalListeningBar.visibility = View.GONE }
    
    /**
     * Monitor network connectivity and show/hide network status bar.
     * Automatically hides when network comes back online.
     */
    private fun setupNetworkMonitoring() {
        connectivityManager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager

        // ── Initial state check ──────────────────────────────────────────────
        // Check current state immediately — callbacks only fire on change.
        updateNetworkStatus()
        // ─────────────────────────────────────────────────────────────────────

        networkCallback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Network appeared — cancel any pending offline transition
                networkLostRunnable?.let {
                    // onAvailable cancels a pending offline transition. For example, a loss at t=0
                    // followed by a network at t=1.5 s shows no banner.
                    networkLostHandler.removeCallbacks(it)
                }
                networkLostRunnable = null
                Log.d("MainTabActivity", "Network available")
                runOnUiThread { updateNetworkStatus() }
            }

            // Network callbacks arrive off the main thread, hence runOnUiThread. After 2 s without
            // onAvailable, the state is detected again rather than assumed offline, so a different
            // active network keeps the status online.
            override fun onLost(network: Network) {
                // Cancel any previous pending transition
                networkLostRunnable?.let { networkLostHandler.removeCallbacks(it) }

                // Small hysteresis to avoid false offline banners on short radio handoff
                networkLostRunnable = Runnable {
                    Log.d("MainTabActivity", "Network confirmed lost")
                    runOnUiThread { updateNetworkStatus() }
                }
                networkLostHandler.postDelayed(
                    networkLostRunnable!!,
                    2_000   // 2 s delay before showing offline
                )
            }
        }

        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, networkCallback!!)
    }
    
    /**
     * Update network status bar visibility and message based on current network state.
     * Detects: online, offline, or captive portal (WiFi login required).
     */
    private fun updateNetworkStatus() {
        val newState = detectNetworkState()
        // Repeated states are ignored, so the bar and its button listener are set only on a real
        // change.
        if (newState == lastNetworkState) return
        lastNetworkState = newState
        isNetworkAvailable = newState == NetworkState.ONLINE

        when (newState) {
            NetworkState.ONLINE -> {
                networkStatusBar.visibility = View.GONE
            }
            NetworkState.CAPTIVE_PORTAL -> {
                tvNetworkStatus.text = "🔒 WiFi login required — tap to open browser"
                networkStatusBar.visibility = View.VISIBLE
                networkStatusBar.setBackgroundColor(android.graphics.Color.parseColor("#FF8C00"))
                btnNetworkAction.visibility = View.VISIBLE
                btnNetworkAction.text = "Open Browser"
                btnNetworkAction.setOnClickListener {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("http://connectivitycheck.gstatic.com/generate_204"))
                    startActivity(intent)
                }
            }
            NetworkState.OFFLINE -> {
                tvNetworkStatus.text = "📡 No internet — Firebase unavailable"
                networkStatusBar.visibility = View.VISIBLE
                networkStatusBar.setBackgroundColor(android.graphics.Color.parseColor("#CC0000"))
                btnNetworkAction.visibility = View.GONE
            }
        }
    }

    /**
     * Detect the current network state via ConnectivityManager capabilities.
     * Captive portal is indicated by NET_CAPABILITY_CAPTIVE_PORTAL (API 28+);
     * any network with internet capability otherwise counts as online.
     */
    private fun detectNetworkState(): NetworkState {
        // No active network, or no capabilities for it, means offline.
        val activeNetwork = connectivityManager.activeNetwork
            ?: return NetworkState.OFFLINE

        val caps = connectivityManager.getNetworkCapabilities(activeNetwork)
            ?: return NetworkState.OFFLINE

        val hasInternet = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val isValidated = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        // Below API 28 the captive-portal state is never reported.
        val isCaptivePortal = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        } else {
            // Captive portal capability is not checked on older versions
            false
        }

        return when {
            isCaptivePortal -> NetworkState.CAPTIVE_PORTAL
            hasInternet && isValidated -> NetworkState.ONLINE
            // Unvalidated networks also count as online, so the banner appears only for a captive
            // portal or for no internet capability at all.
            hasInternet -> NetworkState.ONLINE   // Unvalidated but with internet capability
            else -> NetworkState.OFFLINE
        }
    }

    // ── Auth token expiry / refresh ───────────────────────────────────────────
    /**
     * Called when any Firebase listener reports PERMISSION_DENIED.
     *
     * 1. Attempt one silent token refresh via user.getIdToken(true).
     * 2. On refresh success: restart the global broadcast monitor so the listener
     *    reconnects with the fresh token.
     * 3. On refresh failure: show a re-login dialog and navigate to LoginActivity.
     */
    fun handleFirebaseAuthError(error: DatabaseError) {
        // Only PERMISSION_DENIED is handled; other cancellations are just logged by the caller.
        if (error.code != DatabaseError.PERMISSION_DENIED) return
        Log.w("MainTabActivity", "Firebase PERMISSION_DENIED — attempting token refresh")

        val user = Firebase.auth.currentUser
        if (user == null) {
            showReAuthDialog()
            return
        }

        // Passing true forces a token refresh instead of returning a cached one.
        user.getIdToken(true)
            .addOnSuccessListener {
                // Only the prayerRooms monitor is restarted. activeBroadcastRooms is kept, so
                // rooms already seen do not trigger again after the restart.
                Log.d("MainTabActivity", "Token refreshed — restarting global monitor")
                // Restart the global broadcast monitor with the fresh token
                if (globalBroadcastDbListener != null) {
                    Firebase.database.reference.child("prayerRooms")
                        .removeEventListener(globalBroadcastDbListener!!)
                    globalBroadcastDbListener = null
                    globalMonitorStarted = false
                }
                startGlobalBroadcastMonitor()
            }
            .addOnFailureListener {
                Log.w("MainTabActivity", "Token refresh failed — prompting re-login")
                showReAuthDialog()
            }
    }

    private fun showReAuthDialog() {
        // This avoids showing a dialog on an activity that is going away.
        if (isFinishing || isDestroyed) return
        runOnUiThread {
            AlertDialog.Builder(this)
                .setTitle("Session Expired")
                .setMessage("Your session has expired. Please sign in again to continue using Toa.")
                .setCancelable(false)
                .setPositiveButton("Sign In") { _, _ ->
                    Firebase.auth.signOut()
                    val intent = Intent(this, LoginActivity::class.java)
                    // signOut runs before the launch, so LoginActivity starts with no user.
                    // Clearing the task means Back does not return here.
                    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_CLEAR_TASK
                    startActivity(intent)
                }
                .show()
        }
    }
    // ─────────────────────────────────────────────────────────────────────────

    private fun updateCurrentLocation() {
        try {
            // Without fine location permission nothing is requested, and currentLocation stays
            // null.
            if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                fusedLocationClient.lastLocation.addOnSuccessListener { location: Location? ->
                    if (location != null && RoomsFragment.isLocationValid(location)) {
                        // A missing cached fix, or one rejected by isLocationValid, triggers a
                        // one-shot high-accuracy request with no cancellation token.
                        currentLocation = location
                        RoomsFragment.lastKnownLocation = location
                        Log.d("MainTabActivity", "Location updated: ${location.latitude}, ${location.longitude}")
                    } else {
                        // No usable cached location — request a fresh fix.
                        fusedLocationClient.getCurrentLocation(
                            com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, null
                        ).addOnSuccessListener { fresh ->
                            if (fresh != null) {
                                // The fresh fix is not passed through isLocationValid. A null
                                // result leaves currentLocation unchanged.
                                currentLocation = fresh
                                RoomsFragment.lastKnownLocation = fresh
                                Log.d("MainTabActivity", "Fresh location acquired: ${fresh.latitude}, ${fresh.longitude}")
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            Log.w("MainTabActivity", "Error updating location: ${e.message}")
        }
    }

    /**
     * Global Firebase listener on all prayer rooms' webrtc/isActive state.
     * 
     * Tracks which rooms had active broadcasts in the previous cycle (activeBroadcastRooms)
     * and only acts on rooms that newly became active.
     * 
     * When not already listening or broadcasting, the first new receivable broadcast
     * within the room's broadcast radius either auto-starts listening (auto-play on)
     * or is announced via SilentZone (auto-play off).
     */
    private fun startGlobalBroadcastMonitor() {
        // The flag is set before the listener is attached, so a second call cannot attach a
        // duplicate. handleFirebaseAuthError resets it to false before restarting, because this
        // early return would otherwise block the restart.
        if (globalMonitorStarted) return
        globalMonitorStarted = true
        val db = Firebase.database.reference
        
        val newBroadcastReceiver = object : ValueEventListener {
            // Rooms leave the seen set as soon as they go inactive, so the same room can trigger
            // again on its next start. For example, seen {A,B} and now active {B,C}: the seen set
            // becomes {B} and only C counts as new. The listener covers the whole prayerRooms
            // node, so any write under any room fires this, including heartbeat updates.
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    // Collect ALL rooms that are currently active
                    val nowActive = snapshot.children
                        .filter { it.child("webrtc/isActive").getValue(Boolean::class.java) == true }
                        .mapNotNull { it.key }
                        .toSet()

                    // Remove stopped broadcasts from tracking so they can re-trigger later
                    activeBroadcastRooms.retainAll(nowActive)

                    // Only act on rooms that are NEW (weren't active last cycle)
                    val newlyActive = nowActive - activeBroadcastRooms
                    // Returning here skips location and UI work for the many updates that only
                    // change rooms already known to be active.
                    if (newlyActive.isEmpty()) return  // nothing new — skip all UI work

                    // Use currentLocation if set, otherwise fall back to
                    // RoomsFragment's static lastKnownLocation.
                    val location = currentLocation ?: RoomsFragment.lastKnownLocation

                    if (location == null) {
                        // No location yet — just track the rooms; can't classify without coords.
                        Log.d("MainTabActivity", "No location available for broadcast detection")
                        // Rooms are marked as seen even without a location fix. A broadcast that
                        // was already live before the first fix will not trigger when the fix
                        // arrives; only that room's next start will.
                        activeBroadcastRooms.addAll(newlyActive)
                        return
                    }

                    // Skip detection while already listening or broadcasting
                    val isListeningElsewhere = listenerManager.isCurrentlyListening() ||
                        BroadcastFragment.activeBroadcastRoomId.isNotEmpty()
                    
                    if (isListeningElsewhere) {
                        // The same holds while listening or broadcasting. Broadcasts that start
                        // meanwhile are marked seen, so they are not picked up when this device
                        // becomes free.
                        activeBroadcastRooms.addAll(newlyActive)  // Still track for when appropriate
                        return
                    }

                    // Rooms are checked in snapshot order, and the first new room in range ends
                    // the pass. New rooms that were out of range, skipped as this user's own
                    // broadcast, refused by RoomAccess, or after the winner are not added to the
                    // seen set. They are checked again on the next change event.
                    for (roomSnap in snapshot.children) {
                        val roomId = roomSnap.key ?: continue
                        if (!newlyActive.contains(roomId)) continue
                        if (BroadcastFragment.activeBroadcastRoomId == roomId) {
                            activeBroadcastRooms.add(roomId)
                            continue
                        }
                        // Skip broadcasts that THIS DEVICE is broadcasting
                        val broadcasterId = roomSnap.child("webrtc/broadcasterId").getValue(String::class.java) ?: ""
                        val currentUid = Firebase.auth.currentUser?.uid ?: ""
                        if (currentUid.isNotEmpty() && broadcasterId == currentUid) {
                            Log.d("MainTabActivity", "Skipping broadcast in room $roomId — this device is the broadcaster")
                            continue
                        }
                        
                        // Private-room gate: a non-member must never receive on a private room.
                        if (!com.example.toa.RoomAccess.canReceive(roomSnap, currentUid)) {
                            continue
                        }
                        
                        // Missing coordinates default to 0.0, so such a room is measured against
                        // latitude 0, longitude 0. A missing broadcastRadius defaults to 500 m; a
                        // room 300 m away with no radius field is therefore in range.
                        val roomLat = roomSnap.child("latitude").getValue(Double::class.java) ?: 0.0
                        val roomLng = roomSnap.child("longitude").getValue(Double::class.java) ?: 0.0
                        val listenRadius = (roomSnap.child("broadcastRadius").getValue(Long::class.java) ?: 500L).toInt()
                        val roomName = roomSnap.child("name").getValue(String::class.java) ?: "Room"

                        val distance = FloatArray(1)
                        Location.distanceBetween(
                            location.latitude, location.longitude, roomLat, roomLng, distance
                        )

                        // distanceBetween writes the distance in metres into distance[0]. The test
                        // is inclusive, so a listener exactly at the radius counts as in range.
                        if (distance[0] <= listenRadius.toDouble()) {
                            activeBroadcastRooms.add(roomId)
                            Log.d("MainTabActivity", "🔊 Global monitor: detected $roomName (${distance[0].toInt()}m, range: ${listenRadius}m)")
                            // The room was already added to the seen set above, so neither
                            // auto-play nor the SilentZone notice repeats for this broadcast until
                            // the room goes inactive and starts again.
                            if (SettingsFragment.isAutoplayEnabled(this@MainTabActivity)) {
                                runOnUiThread {
                                    // Listening is started whether or not playback is immediate.
                                    // The bar and the fragment sync happen only when there is no
                                    // auto-play delay and this room was not declined. broadcastTs
                                    // is left at its default here.
                                    val playImmediately = autoStartPlaysImmediately(roomId)
                                    // Always start listening; the UI updates only when playback is immediate
                                    AudioStreamService.autoStartListening(this@MainTabActivity, roomId, roomName)
                                    if (playImmediately) {
                                        showGlobalListeningBar("🔊 Listening: $roomName …")
                                        val frag = supportFragmentManager.findFragmentById(R.id.fragment_container) as? RoomsFragment
                                        frag?.syncListeningState()
                                    }
                                }
                                return  // Exit after triggering listening — don't trigger SilentZone
                            }
                            com.example.toa.SilentZone
                                .announce(this@MainTabActivity, roomSnap, location.latitude, location.longitude, roomId, roomName)
                            Log.d("MainTabActivity", "Autoplay disabled - notification only")
                            return
                        }
                    }
                } catch (e: Exception) {
                    Log.e("MainTabActivity", "Error in globalBroadcastMonitor.onDataChange: ${e.message}", e)
                }
            }

            override fun onCancelled(error: DatabaseError) {
                try {
                    Log.e("MainTabActivity", "globalBroadcastMonitor cancelled: ${error.message}")
                    handleFirebaseAuthError(error) // refresh token → restart monitor
                } catch (e: Exception) {
                    Log.e("MainTabActivity", "Error in globalBroadcastMonitor.onCancelled: ${e.message}", e)
                }
            }
        }
        
        // The reference is kept so that onDestroy and the token-refresh path can remove exactly
        // this listener.
        globalBroadcastDbListener = newBroadcastReceiver
        db.child("prayerRooms").addValueEventListener(newBroadcastReceiver)
    }

    /** Called by child fragments to switch the bottom-nav tab programmatically. */
    fun selectTab(itemId: Int) { bottomNav.selectedItemId = itemId }

    private fun loadFragment(fragment: Fragment) {
        // replace without a back-stack entry means Back leaves the activity. The same fragment
        // objects are reused each time a tab is selected.
        supportFragmentManager.beginTransaction()
            .replace(R.id.fragment_container, fragment)
            .commit()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == REQUEST_LOCATION_PERMISSION) {
            // An empty grantResults array, for example when the request is interrupted, is treated
            // as denied.
            val granted = grantResults.isNotEmpty() && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED
            // Update the warning bar
            locationPermissionBar?.visibility = if (granted) View.GONE else View.VISIBLE
            // Immediately try to get location
            if (granted) {
                updateCurrentLocation()
                // Start background scanning service now that we have permission
                AudioStreamService.startScanning(this)
                Log.d("MainTabActivity", "AudioStreamService.startScanning() called after permission grant")
            }
        }
    }

    // Data class for cleanup logic
    data class RoomBroadcastState(
        val roomId: String,
        val isActive: Boolean,
        val broadcasterId: String,
        val heartbeatTimestamp: Long,
        val hasListeners: Boolean
    )
    
    // Constants for stale cleanup
    companion object {
        /**
         * This extra is read and then removed in handleNotificationIntent.
         */
        const val EXTRA_OPEN_BROADCAST_ROOM_ID = "open_broadcast_room_id"
        private const val STALE_CLEANUP_TAG = "StaleCleanupSystem"
        private const val STALE_HEARTBEAT_THRESHOLD_MS = 120_000L  // 120 seconds
        private const val REQUEST_LOCATION_PERMISSION = 2001
    }
}
