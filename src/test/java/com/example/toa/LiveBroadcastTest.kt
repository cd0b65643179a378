/*
 * Runs live audio end to end between devices simulated in one process. Each device is a sign-in
 * plus its own LiveBroadcastManager or MainTabActivity, and prayerRooms/<id>/webrtc carries the
 * claim, the heartbeat and the listener states. run advances time on the main looper, and serve
 * carries out the service starts the app requests. Static state shared between tests is reset
 * before each test: the service instance, the broadcast markers, the last known fix and the
 * offline cache. The service is stopped again after each test.
 */
package com.example.toa

import android.Manifest
import android.content.Context
import android.location.Location
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LiveBroadcastTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Firebase.database.reference

    /**
     * Advances the main looper's clock by the given seconds, running whatever falls due in that
     * time.
     */
    private fun run(seconds: Long = 1) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun read(path: String): Any? {
        var value: Any? = null
        // As with readDb, a missing path and a read not yet answered both give null.
        db.child(path).get().addOnSuccessListener { value = it.value }
        idleMain()
        return value
    }

    // Each device signs in as its own user; a listener's id is fixed when its manager is made.
    private fun signIn(email: String): String {
        // The account is created and then signed into; the returned uid is the current user from
        // here on.
        Firebase.auth.createUserWithEmailAndPassword(email, "secret")
        Firebase.auth.signInWithEmailAndPassword(email, "secret")
        return Firebase.auth.currentUser!!.uid
    }

    /**
     * Gives a fresh fix at the reference point; the rooms written by room() lie at -6.2005, about
     * 55 m south.
     */
    private fun here() = Location("test").apply { latitude = -6.2; longitude = 106.8; time = System.currentTimeMillis() }

    private fun room(id: String, admin: String, extra: Map<String, Any> = emptyMap()) =
        db.child("prayerRooms/$id").setValue(mapOf("name" to "Hall", "latitude" to -6.2005, "longitude" to 106.8,
            "admin" to admin) + extra)

    // Runs the start the app asked of the service, as the system would; one that stopped itself is destroyed.
    private fun serve() = Robolectric.buildService(AudioStreamService::class.java, shadowOf(app).nextStartedService)
        .create().startCommand(0, 1).also { if (shadowOf(it.get()).isStoppedBySelf) it.destroy() }

    /**
     * Each call builds a new activity, standing for one device's app being opened.
     */
    private fun mainTab() = Robolectric.buildActivity(MainTabActivity::class.java).setup().get().also { idleMain() }

    private fun MainTabActivity.tab(item: Int): View {
        // Selects the tab through the bottom navigation, as a tap would, and returns the root view
        // of the fragment then shown.
        findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item
        idleMain()
        return supportFragmentManager.findFragmentById(R.id.fragment_container)!!.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    // A service left running would hand MainTabActivity the manager of its test.
    @After fun stopService() { AudioStreamService.getInstance()?.onDestroy() }

    @Before fun setUp() {
        resetWorkManager()
        // Static state of an earlier test: the service, the devices' broadcast markers, the last fix.
        stopService()
        BroadcastFragment.activeBroadcastRoomId = ""
        BroadcastFragment.activeBroadcasterId = ""
        RoomsFragment.lastKnownLocation = null
        // The cache call suspends, so runBlocking is used here; the broadcast history checked
        // later must start empty.
        runBlocking { OfflineCacheManager.getInstance(app).clearAllCache() }
    }

    @Test fun broadcastTabAndRoomsTabListenCompleteTheExchangeAndEitherSideStops() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val broadcasterUid = signIn("imam@example.org")
        // A crashed broadcast left the room live; its heartbeat is 90 s old. Maghrib is queued for now.
        room("r1", broadcasterUid, mapOf("webrtc" to mapOf("isActive" to true, "broadcasterId" to "gone",
            "broadcasterHeartbeat" to System.currentTimeMillis() - 90_000), "prayerQueue" to mapOf("q1" to
            mapOf("entryType" to "prayer", "prayerName" to "Maghrib", "scheduledTime" to System.currentTimeMillis()))))
        val broadcaster = mainTab()
        val broadcastTab = broadcaster.tab(R.id.nav_broadcast)
        // The 90 s old heartbeat from "gone" does not block the start: the claim is taken over and
        // broadcasterId becomes this user.
        broadcastTab.findViewById<Button>(R.id.btnBroadcast).performClick()
        run()
        assertEquals("🔴 Live — waiting for listeners", broadcastTab.text(R.id.tvBroadcastStatus))
        assertEquals(true, read("prayerRooms/r1/webrtc/isActive"))
        assertEquals(broadcasterUid, read("prayerRooms/r1/webrtc/broadcasterId"))

        // The listener's device, in range, broadcasts nothing.
        BroadcastFragment.activeBroadcastRoomId = ""
        signIn("listener@example.org")
        RoomsFragment.lastKnownLocation = here()
        // The listener's consent flag is set in toa_prefs before its activity is built.
        app.getSharedPreferences("toa_prefs", Context.MODE_PRIVATE).edit().putBoolean("consent_given", true).apply()
        val listener = mainTab()
        // The listener's activity has registered its manager, whose listenerId keys the listener's
        // node in the database.
        val manager = ManagerRegistry.getActiveListenerManager()!!
        fun listen() {
            val list = listener.tab(R.id.nav_rooms).findViewById<RecyclerView>(R.id.recyclerRooms)
            // The list has no size until measured and laid out; without a layout,
            // findViewHolderForAdapterPosition(0) returns null.
            list.measure(0, 0); list.layout(0, 0, 1080, 1920)
            list.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<Button>(R.id.btnListen).performClick()
            run(2)
        }
        val bar = listener.findViewById<View>(R.id.globalListeningBar)
        listen()
        assertEquals("connected", read("prayerRooms/r1/webrtc/listeners/${manager.listenerId}/status"))
        assertEquals("🔊 Listening to: Hall • Live audio streaming…", listener.findViewById<TextView>(R.id.tvGlobalListenLabel).text.toString())
        assertEquals(View.VISIBLE, bar.visibility)
        // The broadcaster's tab counts the connected listener.
        assertEquals("👤 1 listener(s) connected", broadcastTab.text(R.id.tvChunkCounter))

        // The listener stops from the global bar, through the service.
        listener.findViewById<Button>(R.id.btnGlobalStopListen).performClick()
        // The stop goes through AudioStreamService, so the started intent must be served before
        // the manager stops.
        serve()
        run()
        assertFalse(manager.isCurrentlyListening())
        // Stopping removes the listener's entry, and with only one listener the whole listeners
        // node goes.
        assertNull(read("prayerRooms/r1/webrtc/listeners"))

        // Listening again (the broadcaster rebuilds the peer); the listener's device visits its
        // Broadcast tab and goes Home. The broadcaster stops: the listener is told, through the
        // handlers the Broadcast tab left in place, and stops too.
        listen()
        assertEquals("connected", read("prayerRooms/r1/webrtc/listeners/${manager.listenerId}/status"))
        listener.tab(R.id.nav_broadcast)
        listener.tab(R.id.nav_home)
        // A second click on the same button stops the broadcast.
        broadcastTab.findViewById<Button>(R.id.btnBroadcast).performClick()
        run(2)
        // Ending the broadcast writes isActive false and removes both the listeners and the
        // activeBroadcasts entry for r1.
        assertEquals(false, read("prayerRooms/r1/webrtc/isActive"))
        assertNull(read("prayerRooms/r1/webrtc/listeners"))
        assertNull(read("activeBroadcasts/r1"))
        assertEquals(View.GONE, bar.visibility)
        assertEquals("🔊 📴 Broadcast ended", listener.findViewById<TextView>(R.id.tvGlobalListenLabel).text.toString())
        // The listener's stop again passes through the service.
        serve()
        run()
        assertFalse(manager.isCurrentlyListening())
        // The broadcast that ended is in the history Analytics reads (written on a background thread).
        var history = emptyList<BroadcastHistoryEntity>()
        // Polls up to 50 times with a 100 ms sleep, about 5 s in all, because the history is
        // written off the main thread.
        for (i in 1..50) {
            history = runBlocking { OfflineCacheManager.getInstance(app).getRecentBroadcasts() }
            if (history.isNotEmpty()) break else Thread.sleep(100)
        }
        // The entry takes its prayer name from the queue entry due at the start and records the
        // one listener.
        assertEquals(listOf(Triple("r1", "Maghrib", 1)), history.map { Triple(it.roomId, it.prayerType, it.listenersCount) })
    }

    @Test fun theClaimIsRefusedWhileAnotherBroadcastersHeartbeatIsFreshAndTakenOverWhenStale() {
        val uid = signIn("imam@example.org")
        val heartbeat = db.child("prayerRooms/r1/webrtc/broadcasterHeartbeat")
        room("r1", uid, mapOf("webrtc" to mapOf("broadcasterId" to "other")))
        // At 30 s old the heartbeat counts as fresh, so "other" keeps the room.
        heartbeat.setValue(System.currentTimeMillis() - 30_000)
        val manager = LiveBroadcastManager(app)
        var status = ""
        manager.onBroadcastStatus = { status = it }
        manager.startBroadcast("r1", roomName = "Hall")
        run()
        assertEquals("❌ Another broadcaster is already active in this room", status)
        assertFalse(manager.isCurrentlyBroadcasting())
        assertEquals("other", read("prayerRooms/r1/webrtc/broadcasterId"))

        // At 61 s old the heartbeat counts as stale, and the claim passes to this user.
        heartbeat.setValue(System.currentTimeMillis() - 61_000)
        manager.startBroadcast("r1", roomName = "Hall")
        run()
        assertEquals("🔴 Live — waiting for listeners", status)
        assertEquals(uid, read("prayerRooms/r1/webrtc/broadcasterId"))
        assertEquals(true, read("prayerRooms/r1/webrtc/isActive"))
        // The claim also records when this broadcast started.
        assertTrue(read("prayerRooms/r1/webrtc/broadcasterStartTime") is Long)
    }

    @Test fun aMembersOnlyRoomRefusesANonMemberAndServesAMember() {
        signIn("outsider@example.org")
        // The order matters here: outsider, then member, then the imam, who stays signed in as the
        // broadcaster.
        val outsider = LiveBroadcastManager(app)
        val memberUid = signIn("member@example.org")
        val member = LiveBroadcastManager(app)
        val uid = signIn("imam@example.org")
        // Only memberUid is listed under members.
        room("r1", uid, mapOf("access" to RoomAccess.MEMBERS, "members" to mapOf(memberUid to true)))
        val broadcaster = LiveBroadcastManager(app)
        var listeners = -1
        broadcaster.onListenerCount = { listeners = it }
        broadcaster.startBroadcast("r1", roomName = "Hall")
        run()
        outsider.startListening("r1", "Hall")
        member.startListening("r1", "Hall")
        run(2)
        // The outsider gets no listener entry at all, and the broadcaster counts just one
        // listener.
        assertNull(read("prayerRooms/r1/webrtc/listeners/${outsider.listenerId}"))
        assertEquals("connected", read("prayerRooms/r1/webrtc/listeners/${member.listenerId}/status"))
        assertEquals(1, listeners)
    }

    @Test fun startClearsStaleBroadcastsAndTheMonitorPlaysARoomGoingLiveNearbyUntilItEnds() {
        // This heartbeat is 200 s old, well beyond the 61 s the previous test treats as stale.
        val old = System.currentTimeMillis() - 200_000
        val listenerUid = signIn("listener@example.org")
        room("stale", "someone", mapOf("webrtc" to mapOf("isActive" to true, "broadcasterHeartbeat" to old)))
        // This user's own broadcast that left no heartbeat.
        room("mine", listenerUid, mapOf("webrtc" to mapOf("isActive" to true, "broadcasterId" to listenerUid)))
        RoomsFragment.lastKnownLocation = here()
        // Building the activity runs the start-up cleanup checked next.
        val main = mainTab()
        // Both the webrtc and currentBroadcast flags of the stale room are cleared.
        assertEquals(listOf(false, false), listOf(read("prayerRooms/stale/webrtc/isActive"), read("prayerRooms/stale/currentBroadcast/isActive")))
        // The user's own room is cleared even though it has no heartbeat.
        assertEquals(false, read("prayerRooms/mine/webrtc/isActive"))

        // Another device goes live in a room nearby.
        val imam = signIn("imam@example.org")
        room("r1", imam)
        val broadcaster = LiveBroadcastManager(app)
        broadcaster.startBroadcast("r1", roomName = "Hall")
        // Signs back in as the listener, so this device's monitor acts for the listener.
        Firebase.auth.signInWithEmailAndPassword("listener@example.org", "secret")
        run()
        // The monitor autoplays it through AudioStreamService.
        assertEquals("r1", shadowOf(app).peekNextStartedService().getStringExtra("room_id"))
        serve()
        run(2)
        // Once the service has run, the active listener manager is the one connected to r1.
        val manager = ManagerRegistry.getActiveListenerManager()!!
        assertEquals("connected", read("prayerRooms/r1/webrtc/listeners/${manager.listenerId}/status"))
        val bar = main.findViewById<View>(R.id.globalListeningBar)
        assertEquals(View.VISIBLE, bar.visibility)

        // The broadcast ends: the listener is told and stops.
        broadcaster.stopBroadcast()
        run(2)
        // The listener stops and hides the bar, with no service start to serve this time.
        assertFalse(manager.isCurrentlyListening())
        assertEquals(View.GONE, bar.visibility)
    }
}
