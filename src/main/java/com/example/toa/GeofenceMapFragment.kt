/*
 * Shows the user's position and prayer rooms on a map drawn by a bundled HTML page in a WebView,
 * and turns the page's taps into app navigation. Once the page finishes loading, it asks for a
 * device location and subscribes to the "prayerRooms" database node. Each room snapshot is
 * filtered, given per-user flags and sent to the page as one JavaScript script. The last snapshot
 * is kept so that a location arriving later can re-render the rooms with distances. The page calls
 * back through an "Android" bridge object to read or store the nearby radius, open a room's queue,
 * or switch tabs.
 */
package com.example.toa

import android.Manifest
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.core.app.ActivityCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

import org.json.JSONObject

class GeofenceMapFragment : Fragment() {

    companion object {
        private const val TAG = "GeofenceMapFragment"
    }

    private lateinit var webView: WebView
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private var userLocation: Location? = null
    /**
     * Starts at the stored default and is overwritten whenever the page calls setRadiusValue.
     */
    private var currentGeofenceRadius: Int = NearbySettings.DEFAULT_METERS.toInt()
    /**
     * Replaced as a whole on each render; openQueue looks rooms up here by id, so only rooms that
     * passed the last render's filters can be opened.
     */
    private var roomsById: Map<String, PrayerRoom> = emptyMap()

    // Held so it can be detached in onDestroyView.
    private var roomsListener: ValueEventListener? = null
    // Last rooms snapshot, re-rendered once a user location arrives.
    private var lastRoomsSnapshot: DataSnapshot? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_geofence_map, container, false)
    }

    /**
     * Settings and the bridge are set before loadUrl, so the page has them from its first script.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        webView = view.findViewById(R.id.webView)
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(requireActivity())

        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = true
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // Page scripts see the bridge's annotated methods under the global name "Android".
        webView.addJavascriptInterface(GeofenceMapJsInterface(), "Android")

        webView.webViewClient = object : WebViewClient() {
            // Location and room loading start only here because both end in evaluateJavascript
            // calls to functions the page defines.
            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                requestUserLocation()
                loadPrayerRooms()
            }
        }

        webView.webChromeClient = object : WebChromeClient() {
            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                // Sends page console output to logcat under the "MapJS" tag with its source and
                // line.
                Log.d("MapJS", "${consoleMessage?.message()} -- ${consoleMessage?.sourceId()}:${consoleMessage?.lineNumber()}")
                return super.onConsoleMessage(consoleMessage)
            }
        }

        webView.loadUrl("file:///android_asset/geofence_map.html")
    }

    /**
     * Tries the cached last location first and asks for a fresh high-accuracy fix only if the
     * cache is empty. A missing permission, a null fix or a failed task all end in fitting the map
     * to the rooms instead.
     */
    private fun requestUserLocation() {
        if (ActivityCompat.checkSelfPermission(requireContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "Location permission not granted")
            showAllRoomsIfNoLocation()
            return
        }
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                onUserLocation(location)
            } else {
                // A null cancellation token means this request cannot be cancelled from here.
                fusedLocationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener { current ->
                        if (current != null) onUserLocation(current)
                        else showAllRoomsIfNoLocation()
                    }
                    .addOnFailureListener { showAllRoomsIfNoLocation() }
            }
        }.addOnFailureListener { showAllRoomsIfNoLocation() }
    }

    /**
     * The location is stored before the isAdded check, so a later render still computes distances
     * even if this call returns early.
     */
    private fun onUserLocation(location: Location) {
        userLocation = location
        // isAdded guards against post() on a detached host. Re-render the
        // last rooms with distances now that there is a center point.
        if (!isAdded) return
        webView.post {
            webView.evaluateJavascript(
                "setUserLocation(${location.latitude}, ${location.longitude});",
                null
            )
        }
        lastRoomsSnapshot?.let { renderRooms(it) }
    }

    private fun showAllRoomsIfNoLocation() {
        if (!isAdded) return
        webView.post {
            webView.evaluateJavascript("fitAllRoomsIfNoView();", null)
        }
    }

    /**
     * The listener fires once with the whole node and again on every change, so the map follows
     * live edits.
     */
    private fun loadPrayerRooms() {
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                lastRoomsSnapshot = snapshot
                renderRooms(snapshot)
            }
            override fun onCancelled(error: DatabaseError) {
                Log.e(TAG, "Failed to load prayer rooms: ${error.message}")
            }
        }
        roomsListener = listener
        Firebase.database.getReference("prayerRooms").addValueEventListener(listener)
    }

    /**
     * Builds a single script that starts with clearAllRooms, so the page ends up with exactly the
     * rooms visible in this snapshot, and runs it in one evaluateJavascript call.
     */
    private fun renderRooms(snapshot: DataSnapshot) {
        // Firebase callbacks can arrive after the fragment is detached.
        if (!isAdded) return
        val currentUid = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
        val center = userLocation
        val newMap = mutableMapOf<String, PrayerRoom>()
        val sb = StringBuilder("clearAllRooms();")
        // Each child is handled in its own try, so one malformed room is logged and skipped
        // without dropping the rest.
        for (data in snapshot.children) {
            try {
                if (!RoomAccess.isVisible(data, currentUid)) continue
                val room = PrayerRoom.fromSnapshot(data)
                if (room.id.isEmpty()) continue
                // With no center yet, distanceMeters keeps whatever value PrayerRoom.fromSnapshot
                // gave it.
                if (center != null) {
                    val results = FloatArray(1)
                    Location.distanceBetween(
                        center.latitude, center.longitude,
                        room.latitude, room.longitude,
                        results
                    )
                    // distanceBetween writes the distance in meters into results[0].
                    room.distanceMeters = results[0]
                }
                newMap[room.id] = room
                val suspended = room.isCurrentlyDisabled
                // Suspension outranks activity: a room that is both disabled and active is shown
                // as "suspended", not "broadcasting".
                val status = when {
                    suspended -> "suspended"
                    room.isActive -> "broadcasting"
                    else -> "available"
                }
                val isGated = room.isGated
                // Ungated rooms grant access to everyone; gated rooms grant it only to members.
                val hasAccess = !isGated || room.isMemberUid(currentUid)
                val canListen = room.isActive && !suspended && room.canReceive(currentUid)
                val canQueue = !suspended && hasAccess
                // Broadcasting uses the pin's distance computed above.
                val canBroadcast = if (suspended) false
                    else if (room.isAdminUid(currentUid)) true
                    else {
                        val broadcastAllowed = room.broadcastPolicy == "proximity" ||
                            room.broadcastPolicy == "public"
                        broadcastAllowed && room.canReceive(currentUid) &&
                            room.distanceMeters <= room.broadcastRadius
                    }
                val payload = JSONObject().apply {
                    put("id", room.id)
                    put("name", room.name)
                    put("lat", room.latitude)
                    put("lng", room.longitude)
                    put("radius", room.broadcastRadius)
                    put("silentRadius", room.silentRadius)
                    put("status", status)
                    put("canListen", canListen)
                    put("canQueue", canQueue)
                    put("canBroadcast", canBroadcast)
                    // Gated rooms the user hasn't joined.
                    put("outsider", isGated && !room.isMemberUid(currentUid))
                }
                // JSONObject.toString quotes and escapes string values, so room names go into the
                // script as JavaScript string literals.
                sb.append("addRoom(").append(payload.toString()).append(");")
            } catch (e: Exception) {
                Log.e(TAG, "Error adding room to map", e)
            }
        }
        // Assigned only after the loop, so bridge lookups never see a half-built map.
        roomsById = newMap
        // Fit the map to the rooms only when there is no location and no
        // permission to get one; onUserLocation re-renders once one arrives.
        if (center == null && !waitingForLocation()) sb.append("fitAllRoomsIfNoView();")
        // Posting moves the script onto the WebView's thread, which is needed because this method
        // also runs from location callbacks.
        webView.post {
            webView.evaluateJavascript(sb.toString(), null)
        }
    }

    /**
     * True when fine location permission is held, which means a location fix is still expected.
     */
    private fun waitingForLocation(): Boolean =
        ActivityCompat.checkSelfPermission(
            requireContext(), Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED

    override fun onResume() {
        super.onResume()
        webView.onResume()
    }

    /**
     * The WebView is paused before the fragment's own pause so page timers stop first.
     */
    override fun onPause() {
        webView.onPause()
        super.onPause()
    }

    override fun onDestroyView() {
        // The listener is removed from the same path it was added to, so later snapshots no longer
        // call renderRooms for this view.
        roomsListener?.let {
            Firebase.database.getReference("prayerRooms").removeEventListener(it)
        }
        roomsListener = null
        // Each view has its own WebView, so each is destroyed with its view.
        webView.destroy()
        super.onDestroyView()
    }

    /**
     * WebView calls these methods on its own bridge thread, not the main thread, so any method
     * that touches fragments or views hops to the UI thread first.
     */
    inner class GeofenceMapJsInterface {
        @JavascriptInterface
        fun requestLocation() {
            activity?.runOnUiThread {
                requestUserLocation()
            }
        }

        @JavascriptInterface
        fun getNearbyRadius(): Int {
            // Falls back to the default radius when the fragment has no context, for example after
            // it is detached.
            return context?.let { NearbySettings.get(it).toInt() } ?: NearbySettings.DEFAULT_METERS.toInt()
        }

        @JavascriptInterface
        fun setRadiusValue(radius: Int) {
            // Runs on the bridge thread; the field and the stored setting are written directly
            // without hopping threads.
            currentGeofenceRadius = radius
            context?.let { NearbySettings.set(it, radius.toFloat()) }
            Log.d(TAG, "Nearby radius changed to $radius")
        }

        @JavascriptInterface
        fun openQueue(roomId: String) {
            activity?.runOnUiThread {
                // Ids the last render did not keep are ignored; the isAdded check comes after the
                // hop because the fragment may detach in between.
                val room = roomsById[roomId] ?: return@runOnUiThread
                if (!isAdded) return@runOnUiThread
                val uid = FirebaseAuth.getInstance().currentUser?.uid.orEmpty()
                QueueBottomSheet.forRoom(room, uid).show(childFragmentManager, "queueSheet")
            }
        }

        @JavascriptInterface
        fun listen(roomId: String) {
            // The pending id is set even if the host is not a MainTabActivity, in which case no
            // tab switch happens.
            activity?.runOnUiThread {
                // Route to Rooms with this room pending for Listen.
                RoomsFragment.pendingListenRoomId = roomId
                (activity as? MainTabActivity)?.selectTab(R.id.nav_rooms)
            }
        }

        @JavascriptInterface
        fun broadcast(roomId: String) {
            // Same pattern as listen: record the room id, then ask the host activity to show the
            // broadcast tab.
            activity?.runOnUiThread {
                // Route to Broadcast with this room preselected.
                BroadcastFragment.pendingSelectRoomId = roomId
                (activity as? MainTabActivity)?.selectTab(R.id.nav_broadcast)
            }
        }
    }
}
