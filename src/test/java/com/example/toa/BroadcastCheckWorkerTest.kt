/*
 * Checks the background broadcast check that BroadcastCheckWorker.schedule starts. Rooms seeded
 * under prayerRooms are measured against a simulated fix at -6.2, 106.8. A live room is then
 * either started as a service carrying its room_id or announced by a notification. Each test
 * writes the database and preferences before scheduling, then polls with await, because the check
 * acts off the main thread.
 */
package com.example.toa

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BroadcastCheckWorkerTest {
    private val app = RuntimeEnvironment.getApplication()

    // The check runs on WorkManager's thread; wait until it has acted.
    private fun <T : Any> await(what: () -> T?): T {
        // Runs up to 100 rounds with a 100 ms sleep each, so a check that never acts fails after
        // about 10 s; the first non-null value ends the wait at once.
        repeat(100) { idleMain(); what()?.let { return it }; Thread.sleep(100) }
        throw AssertionError("the check did nothing")
    }

    /**
     * Builds a live room on the device's longitude; each 0.001 degree of latitude away from -6.2
     * is about 111 m, measured against the room's 500 m broadcast radius.
     */
    private fun live(name: String, lat: Double, silentRadius: Int = 0) = mapOf("name" to name, "latitude" to lat,
        "longitude" to 106.8, "broadcastRadius" to 500, "silentRadius" to silentRadius, "webrtc" to mapOf("isActive" to true))

    /**
     * The sign-in and the device fix are set up first, so the check has a user and a position when
     * it runs.
     */
    @Before fun setUp() {
        resetWorkManager()
        Firebase.auth.signInAnonymously(); idleMain()
        setDeviceLocation(-6.2, 106.8)
    }

    @Test fun aLiveRoomInRangeAutoplaysAndOneOutOfRangeDoesNot() {
        // Rooms are checked in key order, so "far" would start first if it were taken.
        Firebase.database.reference.child("prayerRooms").setValue(mapOf("far" to live("Far", -6.21), "near" to live("Hall", -6.201)))
        // Muted, the far room gets no silent notice either.
        app.getSharedPreferences(SettingsFragment.PREF_FILE, Context.MODE_PRIVATE).edit().putString("pref_muted_rooms", "far").apply()
        BroadcastCheckWorker.schedule(app)
        // "far" at -6.21 is about 1.1 km away, outside 500 m, while "near" at -6.201 is about 111
        // m away, so the first started service must name "near".
        assertEquals("near", await { shadowOf(app).peekNextStartedService() }.getStringExtra("room_id"))
        // No notification either: the muted far room must not fall back to a silent notice.
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size)
    }

    @Test fun withoutAutoplayItAnnouncesInsideTheSilentZoneAsNotificationOnly() {
        app.getSharedPreferences(SettingsFragment.PREF_FILE, Context.MODE_PRIVATE).edit()
            .putBoolean(SettingsFragment.PREF_AUTOPLAY, false).apply()
        // At -6.2001 the room is about 11 m away, inside both its 50 m silent radius and its 500 m
        // broadcast radius.
        Firebase.database.reference.child("prayerRooms").setValue(mapOf("near" to live("Hall", -6.2001, silentRadius = 50)))
        BroadcastCheckWorker.schedule(app)
        val notice: Notification = await { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.firstOrNull() }
        assertEquals("🔇 Hall is broadcasting", notice.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("You're inside the room's silent zone — tap to listen anyway", notice.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // With autoplay off no service is started; the notice above is the only action.
        assertEquals(null, shadowOf(app).peekNextStartedService())
    }
}
