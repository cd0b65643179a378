/*
 * Covers the tabbed home screen's shared behaviour. This includes the account header and the
 * network banner fed by ConnectivityManager callbacks. It also includes the location bar that
 * gates the scanning service, the handling of database permission errors, and intents that open a
 * room or start listening. launch() sets up the activity and idles the looper so its startup work
 * settles first. Started services and activities are read one per call from the application
 * shadow. setUp clears the static pending-room fields on RoomsFragment and BroadcastFragment,
 * because they outlive an activity and would carry a room id from one test into the next.
 */
package com.example.toa

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainTabActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val auth = Firebase.auth

    /**
     * An empty intent means a plain launch. The idle runs posted startup work before the
     * controller is returned.
     */
    private fun launch(intent: Intent = Intent()): ActivityController<MainTabActivity> =
        Robolectric.buildActivity(MainTabActivity::class.java, intent).setup().also { idleMain() }

    private fun MainTabActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainTabActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    /**
     * The bottom navigation's selected item, that is, the tab currently open.
     */
    private fun MainTabActivity.tab() = findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId

    @Before fun setUp() {
        resetWorkManager()
        RoomsFragment.pendingOpenRoomId = null
        BroadcastFragment.pendingSelectRoomId = null
    }

    /**
     * The header shows the email's part before the @. The banner stays hidden while the network
     * has INTERNET and appears only 2 s after the connection is lost. It then switches to a
     * captive-portal message whose button opens a browser.
     */
    @Test fun headerAndNetworkBarFollowTheAccountAndTheConnection() {
        auth.createUserWithEmailAndPassword("amina@example.com", "secret1")
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val network = cm.activeNetwork!!
        // Replaces the active network's capabilities with exactly the ones passed. With no
        // arguments the network has none.
        fun has(vararg capabilities: Int) = shadowOf(cm).setNetworkCapabilities(network,
            ShadowNetworkCapabilities.newInstance().also { caps -> capabilities.forEach { shadowOf(caps).addCapability(it) } })
        has(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        val main = launch().get()
        assertEquals("amina", main.text(R.id.tvUserEmail))
        assertFalse(main.shown(R.id.networkStatusBar))

        // Robolectric's own networks carry no INTERNET capability: that is offline, after 2 s of grace.
        has()
        // The capabilities change before the callbacks fire, so anything the activity queries in
        // response already sees the new state.
        shadowOf(cm).networkCallbacks.forEach { it.onLost(network) }
        // 1500 ms is still inside the grace period. The next 600 ms passes it (2100 ms in total),
        // so the banner appears only after the second idle.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        assertFalse(main.shown(R.id.networkStatusBar))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertTrue(main.shown(R.id.networkStatusBar))
        assertEquals("📡 No internet — Firebase unavailable", main.text(R.id.tvNetworkStatus))

        // INTERNET together with CAPTIVE_PORTAL counts as a login-page network, not as online.
        has(NetworkCapabilities.NET_CAPABILITY_INTERNET, NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(network) }
        idleMain()
        assertEquals("🔒 WiFi login required — tap to open browser", main.text(R.id.tvNetworkStatus))
        main.findViewById<View>(R.id.btnNetworkAction).performClick()
        // The button opens the connectivity check address as a view intent, which the test reads
        // back from the next started activity.
        assertEquals("http://connectivitycheck.gstatic.com/generate_204", shadowOf(app).nextStartedActivity.dataString)
    }

    /**
     * An anonymous user without location permission sees the bar, and its button asks for fine
     * location alone. Scanning starts only when the grant result arrives.
     */
    @Test fun locationBarAsksForLocationAndScanningStartsOnceGranted() {
        auth.signInAnonymously()
        val main = launch().get()
        assertTrue(main.shown(R.id.locationPermissionBar))
        main.findViewById<View>(R.id.btnGrantLocation).performClick()
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(2001, asked.requestCode)
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), asked.requestedPermissions.toList())
        assertNull("no scanning before the grant", shadowOf(app).nextStartedService)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Robolectric does not deliver the result by itself. The test grants the permission and
        // calls the callback with the same request code.
        main.onRequestPermissionsResult(2001, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertFalse(main.shown(R.id.locationPermissionBar))
        assertEquals("com.example.toa.ACTION_START_SCANNING", shadowOf(app).nextStartedService.action)
    }

    /**
     * The activity and the audio service share one listener manager. Destroying the activity must
     * leave that manager listening for the service while removing the activity's own
     * activeBroadcasts listener. The check is that a later write there logs nothing starting with
     * "Active broadcasts updated".
     */
    @Test fun destroyedWhileTheServiceListensLeavesItsManagerAndDropsItsListener() {
        auth.signInAnonymously()
        val controller = launch()
        AudioStreamService.startListening(app, "r1", "Hall")
        // Builds the real service from the intent that startListening sent. startCommand(0, 1)
        // runs onStartCommand with no flags and start id 1.
        val service = Robolectric.buildService(AudioStreamService::class.java, shadowOf(app).nextStartedService).create().startCommand(0, 1)
        idleMain()
        val manager = service.get().getListenerManager()!!
        controller.destroy()
        // Read before service.destroy() below, so the value reflects only the activity's
        // destruction.
        val stillListening = manager.isCurrentlyListening()
        // Clearing the logs first means any match below can only come from the write that follows.
        AppLogger.get().clearMemoryLogs()
        Firebase.database.reference.child("activeBroadcasts/r1/timestamp").setValue(1L); idleMain()
        service.destroy()
        assertTrue("the service goes on with the shared manager", stillListening)
        assertTrue(AppLogger.get().getAllLogs().none { it.message.startsWith("Active broadcasts updated") })
    }

    /**
     * With a user signed in, a permission-denied error is met by a token refresh and no dialog.
     * With nobody signed in it shows Session Expired. Its positive button signs out and opens
     * login in a cleared task.
     */
    @Test fun permissionDeniedRefreshesTheTokenElseAsksToSignInAgain() {
        auth.signInAnonymously()
        val main = launch().get()
        // The (code, message) constructor is not public, so it is made accessible and invoked
        // through reflection.
        val denied = DatabaseError::class.java.getDeclaredConstructor(Int::class.java, String::class.java)
            .apply { isAccessible = true }.newInstance(DatabaseError.PERMISSION_DENIED, "Permission denied")
        main.handleFirebaseAuthError(denied); idleMain()
        assertNull("a refreshed token needs no sign-in", ShadowDialog.getLatestDialog())

        auth.signOut()
        main.handleFirebaseAuthError(denied); idleMain()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Session Expired", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idleMain()
        assertNull(auth.currentUser)
        val login = shadowOf(app).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component!!.className)
        // Masking checks only the CLEAR_TASK bit and ignores any other flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK)
    }

    @Test fun deepLinkAndNoticeExtrasOpenARoomOrStartListeningOnce() {
        auth.signInAnonymously(); idleMain()
        val rooms = Firebase.database.reference.child("prayerRooms")
        rooms.child("r1").setValue(mapOf("name" to "Hall", "latitude" to 1.0, "longitude" to 1.0))
        rooms.child("mine").setValue(mapOf("name" to "Mine", "webrtc" to mapOf("broadcasterId" to auth.currentUser!!.uid)))

        // A tap on a broadcast notice starts listening; recreated (e.g. rotated) after the user
        // stopped, the activity does not start it again.
        val controller = launch(Intent().putExtra("start_listening_room_id", "r1").putExtra("start_listening_room_name", "Hall"))
        val main = controller.get()
        val listen = shadowOf(app).nextStartedService
        assertEquals(listOf("com.example.toa.ACTION_AUTO_START", "r1", "Hall"),
            listOf(listen.action, listen.getStringExtra("room_id"), listen.getStringExtra("room_name")))
        assertEquals(R.id.nav_rooms, main.tab())
        controller.recreate(); idleMain()
        // The recreated activity must not act on the same extras again.
        assertNull(shadowOf(app).nextStartedService)

        val again = controller.get()
        controller.newIntent(Intent().putExtra(MainTabActivity.EXTRA_OPEN_BROADCAST_ROOM_ID, "r1")); idleMain()
        assertEquals(R.id.nav_broadcast, again.tab())
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("toa://room/r1?name=Hall"))); idleMain()
        assertEquals(R.id.nav_rooms, again.tab())
        // The container now holds the Rooms tab. Its child fragment manager owns the queue sheet
        // that the link opened.
        val roomsTab = again.supportFragmentManager.findFragmentById(R.id.fragment_container) as RoomsFragment
        assertTrue("the link opens the room's queue", roomsTab.childFragmentManager.findFragmentByTag("queueSheet") is QueueBottomSheet)
        // A link without the name query still opens the room, which adds a second sheet.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("toa://room/r1"))); idleMain()
        assertEquals("and again from the Rooms tab", 2, roomsTab.childFragmentManager.fragments.count { it is QueueBottomSheet })
        // A tap on a notice for one's own broadcast starts nothing.
        controller.newIntent(Intent().putExtra("start_listening_room_id", "mine")); idleMain()
        assertNull(shadowOf(app).nextStartedService)
    }
}
