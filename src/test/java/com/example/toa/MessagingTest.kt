/*
 * Feeds data messages straight into the messaging service and checks its decision: start the audio
 * service to auto-play, post a notice, or do nothing. That decision depends on the settings for
 * autoplay, muted rooms, location and quiet hours. It also depends on a 30 s repeat guard in
 * toa_fcm_prefs, on room data in the database and on the last known location. Every test starts
 * signed in as a guest, and receive idles the looper so database reads finish before the started
 * service is checked. Token saving, topic bookkeeping and the boot receiver are covered too.
 */
package com.example.toa

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import androidx.work.WorkManager
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.SimpleTimeZone
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class MessagingTest {
    private val app = RuntimeEnvironment.getApplication()
    private val settings = app.getSharedPreferences(SettingsFragment.PREF_FILE, Context.MODE_PRIVATE)
    private val nm = app.getSystemService(NotificationManager::class.java)
    /**
     * Lazy, so the service is created only on first use, after setUp has signed in.
     */
    private val service by lazy { Robolectric.buildService(ToaMessagingService::class.java).create().get() }

    /**
     * Builds a RemoteMessage that carries only a data map and hands it to the service directly,
     * then idles the looper.
     */
    private fun receive(vararg data: Pair<String, String>) {
        service.onMessageReceived(RemoteMessage.Builder("toa@fcm.googleapis.com").setData(mapOf(*data)).build())
        idleMain()
    }
    private fun start(roomId: String, vararg more: Pair<String, String>) =
        receive("type" to "broadcast_start", "roomId" to roomId, "roomName" to "Hall", *more)
    /**
     * Takes the next started service intent, or null when none was started. Each call therefore
     * consumes one start.
     */
    private fun started(): Intent? = shadowOf(app).nextStartedService
    private fun startedRoom(): String? = started()?.getStringExtra("room_id")

    @Before fun setUp() {
        Firebase.auth.signInAnonymously()
        idleMain()
    }

    /**
     * A start auto-plays, and the same room again within 30 s is dropped. Moving the stored time
     * back 30 s lets it play again. With autoplay off, a start posts a notice whose tap carries
     * the room. A second room's notice keeps the first one's channel, and a stop message stops
     * listening.
     */
    @Test fun broadcastStartAutoplaysOnceIn30sOrNotifiesAndStopStops() {
        start("r1")
        assertEquals("com.example.toa.ACTION_AUTO_START", started()!!.action)
        start("r1")
        assertNull("a repeat within 30 s", started())
        val fcm = app.getSharedPreferences("toa_fcm_prefs", Context.MODE_PRIVATE)
        // Exactly 30 s ago counts as outside the window, so the next start goes through.
        fcm.edit().putLong("last_broadcast_time", System.currentTimeMillis() - 30_000).apply()
        start("r1")
        assertEquals("r1", startedRoom())

        settings.edit().putBoolean(SettingsFragment.PREF_AUTOPLAY, false).apply()
        start("r2")
        assertNull(started())
        // single() holds because the three r1 starts auto-played or were dropped, and none of them
        // posted a notice.
        val notice = shadowOf(nm).allNotifications.single()
        assertEquals("🔊 Broadcast started — Hall", shadowOf(notice).contentTitle)
        assertEquals("r2", shadowOf(notice.contentIntent).savedIntent.getStringExtra("start_listening_room_id"))
        // Another room's start keeps the channel, and so the notice, of the first.
        start("r3")
        assertNotNull(nm.getNotificationChannel(notice.channelId))

        receive("type" to "broadcast_stop")
        assertEquals("com.example.toa.ACTION_STOP_LISTENING", started()!!.action)
    }

    /**
     * A muted room gets no auto-play, only a silent notice. Tapping it opens MainActivity with the
     * room id and fromBroadcast set.
     */
    @Test fun mutedRoomGetsTheSilentNoticeThatOpensTheRecorder() {
        settings.edit().putString("pref_muted_rooms", "r1").apply()
        start("r1")
        assertNull(started())
        val notice = shadowOf(nm).allNotifications.single()
        assertEquals("Silent notification (room is muted)", shadowOf(notice).contentText)
        assertNotNull("its channel exists from the start", nm.getNotificationChannel(notice.channelId))
        val open = shadowOf(notice.contentIntent).savedIntent
        assertEquals(MainActivity::class.java.name, open.component!!.className)
        assertEquals("r1" to true, open.getStringExtra("roomId") to open.getBooleanExtra("fromBroadcast", false))
        // One id per room: the room's notice is cancelled as the others are.
        NotificationHelper.cancelBroadcastNotification(app, "r1")
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    /**
     * Own broadcasts and members-only rooms are dropped. The range check compares the message's
     * latitude, longitude and broadcastRadius with the device's last location. It lets a start
     * through when either location permission or a last fix is missing. With a fix, the far room
     * stays silent and the near one plays. Turning location tracking off drops even a near start.
     */
    @Test fun ownMembersOnlyAndOutOfRangeBroadcastsAreSuppressedAndTheRangeCheckFallsBack() {
        val rooms = Firebase.database.reference.child("prayerRooms")
        rooms.child("closed").setValue(mapOf("access" to "members"))
        start("mine", "broadcasterId" to Firebase.auth.currentUser!!.uid)
        start("closed")
        // 0.001° of latitude is about 111 m, inside the 500 m radius. 1.0° is about 111 km, well
        // outside it.
        val here = arrayOf("latitude" to "0.001", "longitude" to "0.0", "broadcastRadius" to "500")
        val far = arrayOf("latitude" to "1.0", "longitude" to "0.0", "broadcastRadius" to "500")
        start("no-permission", *far)
        assertEquals("allowed without location permission", "no-permission", startedRoom())

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        start("no-fix", *far)
        assertEquals("allowed without a last location", "no-fix", startedRoom())
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 0.0; longitude = 0.0; time = 1L })
        settings.edit().putString("pref_muted_rooms", "far").apply()
        start("far", *far)
        assertNull(started())
        start("near", *here)
        assertEquals("near", startedRoom())
        settings.edit().putBoolean(SettingsFragment.PREF_LOCATION, false).apply()
        start("tracking-off", *here)
        assertNull(started())
        // None of the dropped starts posted a notice either.
        assertTrue(shadowOf(nm).allNotifications.isEmpty())
    }

    /**
     * Hours 23 and 3 are quiet, while 7 and 12 are not. The window therefore includes its start
     * hour, excludes its end hour and wraps past midnight.
     */
    @Test fun quietHoursWrapPastMidnight() {
        settings.edit().putBoolean(SettingsFragment.PREF_QUIET_HOURS, true).apply() // 22 to 7 by default
        val zone = TimeZone.getDefault()
        fun at(hour: Int): Boolean {
            // Sets a default zone whose offset makes the local hour equal to hour. For example, at
            // 10 UTC, asking for 23 sets +13 h. Asking for 3 at 20 UTC sets -17 h.
            val utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY)
            TimeZone.setDefault(SimpleTimeZone((hour - utc) * 3_600_000, "test"))
            return ToaMessagingService.isInQuietHours(app)
        }
        try {
            assertEquals(listOf(true, true, false, false), listOf(at(23), at(3), at(7), at(12)))
            // In quiet hours a start neither plays nor notifies.
            at(23)
            start("r1")
            assertNull(started())
            assertTrue(shadowOf(nm).allNotifications.isEmpty())
        } finally {
            TimeZone.setDefault(zone)
        }
    }

    /**
     * onNewToken stores the token under fcmTokens/<uid>. That node reads back as a map whose only
     * value is the token.
     */
    @Test fun theTokenIsSavedUnderTheUser() {
        service.onNewToken("token-1")
        idleMain()
        var saved: Any? = null
        Firebase.database.reference.child("fcmTokens/${Firebase.auth.currentUser!!.uid}").get()
            .addOnSuccessListener { saved = it.value }
        idleMain()
        assertEquals(listOf("token-1"), (saved as Map<*, *>).values.toList())
    }

    /**
     * subscribedRoomIds changes only when FCM confirms. Because of that, reconcile, subscribe and
     * unsubscribeAll all leave the recorded set as it was. topicFor adds a room_ prefix and turns
     * the space into an underscore.
     */
    @Test fun topicsAreRecordedOnlyOnceFcmConfirms() {
        // FCM's server can't be reached here: no subscribe or unsubscribe is confirmed.
        TopicSubscriptionManager.record(app, setOf("old", "kept"))
        TopicSubscriptionManager.reconcile(app, setOf("kept", "new room"))
        TopicSubscriptionManager.subscribe(app, "other")
        TopicSubscriptionManager.unsubscribeAll(app)
        idleMain()
        assertEquals("a later reconcile retries", setOf("old", "kept"), TopicSubscriptionManager.subscribedRoomIds(app))
        assertEquals("room_new_room", TopicSubscriptionManager.topicFor("new room"))
    }

    /**
     * A boot with a remembered room restarts listening to it and schedules each unique worker
     * once. Without a remembered room it starts scanning. A locked-boot broadcast starts nothing.
     */
    @Test fun bootRestoresListeningElseScanningAndSchedulesTheWorkers() {
        resetWorkManager()
        val audio = app.getSharedPreferences("audio_service_prefs", Context.MODE_PRIVATE)
        audio.edit().putString("last_room_id", "r1").putString("last_room_name", "Hall").apply()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val listen = started()!!
        assertEquals(listOf("com.example.toa.ACTION_START_LISTENING", "r1", "Hall"),
            listOf(listen.action, listen.getStringExtra("room_id"), listen.getStringExtra("room_name")))
        val work = WorkManager.getInstance(app)
        for (name in listOf("periodic_broadcast_check", "prayer_queue_autofill"))
            // The worker name is the assertion message, so a failure says which worker is wrong.
            assertEquals(name, 1, work.getWorkInfosForUniqueWork(name).get().size)

        audio.edit().clear().apply()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        assertEquals("com.example.toa.ACTION_START_SCANNING", started()!!.action)
        BootReceiver().onReceive(app, Intent(Intent.ACTION_LOCKED_BOOT_COMPLETED))
        assertNull(started())
    }
}
