/*
 * Checks the map tab. When the page loads, the fragment sends one script that clears the map and
 * adds each room the user may see, as JSON carrying its status and what the user may do there. The
 * page's bridge methods lead on to the queue sheet, the Rooms tab or the Broadcast tab. setUp
 * signs in an admin, puts the device at -6.2, 106.8 and seeds five rooms with different owners,
 * policies and states before the activity is built.
 */
package com.example.toa

import android.Manifest
import android.webkit.WebView
import android.widget.Spinner
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeofenceMapFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainTabActivity

    /**
     * Returns the fragment shown in the tab container; mapTab reselects the map tab on every call,
     * so a later call returns the new tab's WebView.
     */
    private fun shown() = main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
    private fun mapTab(): WebView {
        main.selectTab(R.id.nav_map); idleMain()
        return shown().requireView().findViewById(R.id.webView)
    }

    @Before fun setUp() {
        resetWorkManager()
        Firebase.auth.createUserWithEmailAndPassword("admin@example.com", "secret1"); idleMain()
        val uid = Firebase.auth.currentUser!!.uid
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        setDeviceLocation(-6.2, 106.8)
        BroadcastFragment.activeBroadcastRoomId = ""
        // Keys sort as the database lists them: far, hidden, live, mine, near.
        Firebase.database.reference.child("prayerRooms").setValue(mapOf(
            "far" to mapOf("name" to "Far", "admin" to "someone", "latitude" to -6.3, "longitude" to 106.8, "broadcastPolicy" to "public"),
            "hidden" to mapOf("name" to "Hidden", "admin" to "someone", "access" to "private"),
            "live" to mapOf("name" to "Hall", "admin" to "someone", "latitude" to -6.2, "longitude" to 106.801,
                "silentRadius" to 50, "webrtc" to mapOf("isActive" to true)),
            "mine" to mapOf("name" to "Mine", "admin" to uid, "latitude" to -6.2, "longitude" to 106.8),
            "near" to mapOf("name" to "Near", "admin" to "someone", "latitude" to -6.201, "longitude" to 106.8, "broadcastPolicy" to "public")))
        main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
    }

    @Test fun roomsShowWithTheirStatusAndThePopupActionsLeadOn() {
        val map = mapTab()
        assertEquals("file:///android_asset/geofence_map.html", shadowOf(map).lastLoadedUrl)
        shadowOf(map).webViewClient.onPageFinished(map, shadowOf(map).lastLoadedUrl); idleMain()
        // One batch: the map is cleared, then every visible room is added.
        val batch = shadowOf(map).lastEvaluatedJavascript
        assertTrue(batch.startsWith("clearAllRooms();addRoom("))
        // Each room's JSON is taken from after "addRoom(" up to the next ");".
        val added = batch.split("addRoom(").drop(1).map { JSONObject(it.substringBefore(");")) }
        // "hidden" is private and owned by someone else, so it is left out; the rest keep their
        // key order.
        assertEquals(listOf("far", "live", "mine", "near"), added.map { it.getString("id") })
        assertEquals(listOf("available", "broadcasting", "available", "available"), added.map { it.getString("status") })
        assertEquals(listOf(false, true, false, false), added.map { it.getBoolean("canListen") })
        // Broadcast: the admin's own room, and a public room within its radius (not one 11 km away).
        assertEquals(listOf(false, false, true, true), added.map { it.getBoolean("canBroadcast") })
        assertEquals(50, added[1].getInt("silentRadius"))

        // The nearby radius the page shows and sets.
        assertEquals(500, callPage(map, "getNearbyRadius"))
        callPage(map, "setRadiusValue", 1000)
        assertEquals(1000f, NearbySettings.get(app))
        assertEquals(1000, callPage(map, "getNearbyRadius"))

        callPage(map, "openQueue", "live"); idleMain()
        // The queue opens as a sheet in the map fragment's own child fragment manager, under the
        // tag queueSheet.
        assertTrue(shown().childFragmentManager.findFragmentByTag("queueSheet") is QueueBottomSheet)

        callPage(map, "listen", "live"); idleMain()
        // Listening switches the bottom navigation to the Rooms tab.
        assertEquals(R.id.nav_rooms, main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId)
        assertTrue(shown() is RoomsFragment)

        // mapTab reopens the map tab, since the previous call left the Rooms tab showing.
        callPage(mapTab(), "broadcast", "near"); idleMain()
        val broadcastTab = shown() as BroadcastFragment
        // The Broadcast tab opens with its room spinner on "near".
        assertEquals("near", broadcastTab.roomIds[broadcastTab.requireView().findViewById<Spinner>(R.id.spinnerRoom).selectedItemPosition])
    }
}
