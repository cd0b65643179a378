/*
 * Exercises the record-and-listen screen as it is opened from a muted room's silent notice.
 * Robolectric shadows stand in for the media player, location and notifications. The database's
 * broadcasts node connects devices: the screen writes its own uploads under
 * broadcasts/<room>/<timestamp> and hears uploads that others write there. Each test therefore
 * writes or reads that node and idles the main looper so the listeners fire. The
 * ActivityController is kept in a field so a test can destroy the screen and check that delivery
 * stops.
 */
package com.example.toa

import android.Manifest
import android.app.NotificationManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.Spinner
import android.widget.TextView
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The per-room upload records, written both by the screen and by upload().
     */
    private val broadcasts = Firebase.database.reference.child("broadcasts")

    private fun MainActivity.click(id: Int) { findViewById<View>(id).performClick(); idleMain() }
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    // Another device's upload, as FirebaseAudioSync writes it.
    private fun upload(roomId: String, timestamp: Long) = broadcasts.child("$roomId/$timestamp").setValue(mapOf(
        "timestamp" to timestamp, "audio_data" to Base64.encodeToString(ByteArray(2048), Base64.NO_WRAP),
        "audio_size" to 2048, "status" to "active"))

    /**
     * Set by open(), so a test can destroy the activity partway through.
     */
    private lateinit var screen: ActivityController<MainActivity>

    // The screen as the app opens it: from a muted room's silent notice.
    private fun open(): MainActivity {
        // Posts room_1's silent notice, then builds the activity from that notice's saved content
        // intent, so the screen starts with the extras the notice carries. single() fails if any
        // other notice is already posted.
        NotificationHelper.notifyBroadcastStartSilent(app, "room_1", "Main Prayer Room")
        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        screen = Robolectric.buildActivity(MainActivity::class.java, shadowOf(notice.contentIntent).savedIntent).setup()
        return screen.get()
    }

    /**
     * The 1000 ms duration given here is the exact time the playback test idles before it expects
     * completion.
     */
    @Before fun setUp() {
        // Robolectric's player plays any file for a second.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
    }

    /**
     * Record, stop, play and upload in one flow. The recording's file name is read from the status
     * text so the test can put bytes where the screen will look for them.
     */
    @Test fun recordStopPlayAndUploadToTheRoomsBroadcasts() {
        val main = open()
        main.click(R.id.recordButton)
        val name = main.text(R.id.statusText).removePrefix("Recording: ")
        // Robolectric's recorder writes nothing: write what the microphone would have.
        val recorded = ByteArray(3072) { it.toByte() }
        // Written to toa_recordings under the name the screen chose. 3072 bytes is shown as 3.0
        // KB, because 3072 / 1024 = 3.
        File(File(app.getExternalFilesDir(null), "toa_recordings"), name).writeBytes(recorded)
        main.click(R.id.stopButton)
        assertEquals("File: $name\nSize: 3.0 KB\nRoom: Main Prayer Room", main.text(R.id.fileInfo))

        main.click(R.id.playButton)
        assertEquals("Playing...", main.text(R.id.statusText))
        // Advancing by the player's full 1 s duration fires its completion callback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertEquals("Playback complete", main.text(R.id.statusText))

        main.click(R.id.uploadButton)
        assertEquals("Broadcast live! Listeners in range will auto-play", main.text(R.id.statusText))
        var saved: Map<*, *>? = null
        // get() is asynchronous. Its listener assigns saved, and the idle below runs it before the
        // !! reads saved.
        broadcasts.child("room_1").get().addOnSuccessListener { saved = it.value as Map<*, *> }
        idleMain()
        val record = saved!!.values.single() as Map<*, *>
        assertTrue(main.text(R.id.fileInfo).endsWith("URL: local://room_1/${record["timestamp"]}"))
        assertEquals("active", record["status"])
        // The stored Base64 must decode to exactly the bytes written to the recording file.
        assertEquals(recorded.toList(), Base64.decode(record["audio_data"] as String, Base64.DEFAULT).toList())
    }

    /**
     * Spinner index 1 is room_2, named East Side Prayer Room. While listening, an upload is listed
     * with its time and its size (2048 bytes is 2.0 KB) and starts playing. A second press stops
     * listening, clears the list and ignores the next upload.
     */
    @Test fun listenPlaysTheRoomsUploadsUntilStopped() {
        val main = open()
        main.findViewById<Spinner>(R.id.listenerRoomSpinner).setSelection(1)
        main.click(R.id.listenButton)
        upload("room_2", 1000L)
        idleMain()
        // The time is HH:mm:ss. The decimal separator is a point or a comma, depending on the
        // locale.
        assertTrue(main.text(R.id.broadcastList).matches(Regex("🎙️ \\d\\d:\\d\\d:\\d\\d - 2[.,]0 KB")))
        assertEquals("🔔 Playing broadcast from East Side Prayer Room...", main.text(R.id.statusText))

        main.click(R.id.listenButton)
        assertEquals("Listen", main.text(R.id.listenButton))
        upload("room_2", 2000L)
        idleMain()
        assertEquals("Stopped listening", main.text(R.id.statusText))
        assertEquals("No broadcasts", main.text(R.id.broadcastList))
    }

    /**
     * With fine location granted, each location fix picks the nearest room and listens to it.
     * Moving on switches rooms, and a destroyed screen no longer reacts to uploads.
     */
    @Test fun geofenceAutoListensInTheNearestRoom() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val main = open()
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        fun moveTo(lat: Double, lng: Double) {
            // The idle after each fix lets the location callback update the nearby-room text.
            locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; accuracy = 10f })
            idleMain()
        }
        // This fix lies on Main Prayer Room itself, which is why the distance is 0 m.
        moveTo(37.7749, -122.4194)
        assertEquals("Nearby: Main Prayer Room (0m)\nListening for broadcasts...", main.text(R.id.fileInfo))
        upload("room_1", 1000L)
        idleMain()
        assertEquals("🔔 Playing broadcast from Main Prayer Room...", main.text(R.id.statusText))

        // In the next room, the first room's uploads no longer play.
        moveTo(37.7849, -122.4094)
        assertTrue(main.text(R.id.fileInfo).startsWith("Nearby: East Side Prayer Room"))
        // One second lets the first room's playback finish. The status then reads finished, and a
        // later room_1 upload does not start a new play.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        upload("room_1", 2000L)
        idleMain()
        assertEquals("Broadcast finished", main.text(R.id.statusText))
        // Closed, the screen hears the room no more.
        screen.destroy()
        // The status stays unchanged after this room_2 upload, which shows the destroyed screen's
        // listener is gone.
        upload("room_2", 3000L)
        idleMain()
        assertEquals("Broadcast finished", main.text(R.id.statusText))
    }
}
