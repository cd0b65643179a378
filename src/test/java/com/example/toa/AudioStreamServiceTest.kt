/*
 * Tests AudioStreamService under Robolectric: each companion call only queues a service start, and
 * serve() delivers it, as the system would. The tests then check the listener entry in the
 * database, the remembered room, the status broadcasts and stopSelf. The autoplay test moves the
 * main looper's clock past the countdown. The scan and periodic tests place the device by a live
 * room and wait for BroadcastCheckWorker's check to ask for a start. Before each test, setUp signs
 * in, gives ManagerRegistry a fresh LiveBroadcastManager and calls resetWorkManager.
 */
package com.example.toa

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import com.google.firebase.auth.ktx.auth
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
import org.robolectric.android.controller.ServiceController
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioStreamServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("audio_service_prefs", Context.MODE_PRIVATE)
    private val rooms = Firebase.database.reference.child("prayerRooms")

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    // Runs the start that a companion call asked for, as the system would.
    private fun serve(service: ServiceController<AudioStreamService>? = null): ServiceController<AudioStreamService> {
        // nextStartedService takes the queued intent off the queue. Passing the existing
        // controller delivers it to the same instance, so its manager and pendingStarts carry over
        // between commands.
        val intent = shadowOf(app).nextStartedService
        return (service?.withIntent(intent) ?: Robolectric.buildService(AudioStreamService::class.java, intent).create())
            .startCommand(0, 1)
    }

    private fun read(path: String): Any? {
        var value: Any? = null
        // The get() result arrives through a main-looper callback, so idle() must run before the
        // value is read; it stays null when nothing is stored at the path.
        Firebase.database.reference.child(path).get().addOnSuccessListener { value = it.value }
        idle()
        return value
    }

    /**
     * Every status of the manager is broadcast, so the last matching intent is the current state.
     */
    private fun lastStatus(): Intent =
        shadowOf(app).broadcastIntents.last { it.action == "com.example.toa.LISTEN_STATUS_UPDATE" }

    // The check runs on WorkManager's thread; its autoplay reaches the service as a start.
    private fun awaitStart(): Intent {
        // Polls for about ten seconds (100 rounds of 100 ms). peekNextStartedService leaves the
        // intent queued, so a later serve() can still deliver it.
        repeat(100) {
            idle()
            shadowOf(app).peekNextStartedService()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("no service start")
    }

    private fun liveRoomHere() {
        // The device stands 0.0005° of latitude, about 55 m, from the room written below.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.2; longitude = 106.8; time = 1L })
        rooms.child("r1").setValue(mapOf("name" to "Hall", "latitude" to -6.2005, "longitude" to 106.8,
            "webrtc" to mapOf("isActive" to true, "broadcasterId" to "someone else")))
    }

    @Before fun setUp() {
        Firebase.auth.signInAnonymously()
        idle()
        ManagerRegistry.setListenerManager(LiveBroadcastManager(app))
        resetWorkManager()
    }

    @Test fun listeningIsRememberedAndAnnouncedUntilStopped() {
        AudioStreamService.startListening(app, "r1", "Hall")
        val service = serve()
        idle()
        val manager = service.get().getListenerManager()!!
        assertEquals("r1", manager.currentListenRoomId())
        val listener = "prayerRooms/r1/webrtc/listeners/${manager.listenerId}"
        assertEquals("waiting", read("$listener/status"))
        assertEquals(listOf("r1", "Hall"), listOf(prefs.getString("last_room_id", null), prefs.getString("last_room_name", null)))
        assertTrue(lastStatus().getBooleanExtra("is_listening", false))
        assertEquals(app.packageName, lastStatus().`package`)

        AudioStreamService.stopListening(app)
        serve(service)
        idle()
        assertFalse(manager.isCurrentlyListening())
        assertNull(read(listener))
        assertNull(prefs.getString("last_room_id", null))
        assertEquals("Listener stopped", lastStatus().getStringExtra("status_msg"))
        assertFalse(lastStatus().getBooleanExtra("is_listening", true))
        // stopAll cleared the room and no scan or countdown runs, so stopIfIdle stopped the
        // service.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test fun autoplayWaitsForItsDelayAndNotificationOnlyDeclinesThatBroadcast() {
        app.getSharedPreferences(SettingsFragment.PREF_FILE, Context.MODE_PRIVATE).edit()
            .putInt(SettingsFragment.PREF_AUTOPLAY_DELAY_SEC, 5).apply()
        AudioStreamService.autoStartListening(app, "r1", "Hall", 1000L)
        val service = serve()
        val manager = service.get().getListenerManager()!!
        // The 5-second delay is above 0, so autoStart posts the countdown notice instead of
        // listening at once.
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(listOf("▶ Play now", "🔕 Notification only"), notice.actions.map { it.title.toString() })
        // The second action sends ACTION_NOTIFICATION_ONLY. cancelPending returns 1000, which is
        // saved as declined_r1; idling 6 s, past the 5 s delay, shows that the start was removed.
        notice.actions[1].actionIntent.send()
        serve(service)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertFalse(manager.isCurrentlyListening())
        assertTrue(AudioStreamService.isAudioDeclined(app, "r1", 1000L))

        // The room's next broadcast plays when its countdown ends.
        AudioStreamService.autoStartListening(app, "r1", "Hall", 2000L)
        // 2000 differs from the declined 1000, so a new countdown starts and nothing plays before
        // it ends.
        serve(service)
        assertFalse(manager.isCurrentlyListening())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6))
        assertEquals("r1", manager.currentListenRoomId())
        assertTrue(manager.isCurrentlyListening())
    }

    @Test fun scanningAutoplaysARoomThatGoesLiveInRange() {
        AudioStreamService.startScanning(app)
        val service = serve()
        liveRoomHere()
        // The scan sees r1 newly active and enqueues the check, whose autoplay asks for this
        // start.
        assertEquals("r1", awaitStart().getStringExtra("room_id"))
        serve(service)
        idle()
        assertEquals("r1", service.get().getListenerManager()!!.currentListenRoomId())
    }

    @Test fun periodicDiscoveryAutoplaysALiveRoomInRange() {
        liveRoomHere()
        OfflineBroadcastDiscoveryWorker.schedulePeriodicDiscovery(app)
        assertEquals("r1", awaitStart().getStringExtra("room_id"))
    }
}
