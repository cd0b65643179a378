/*
 * Drives RoomDisplayActivity under Robolectric against the Firebase Realtime Database. The first
 * test writes a room, opens the display the way a caller would, and checks the name, the live
 * badge and the upcoming entries. It then checks that the display follows later writes, and that
 * the saved room id is set while the display runs and cleared once it is destroyed. The second
 * test saves a room by opening the display, then sends a boot broadcast to BootReceiver and checks
 * that the same room reopens.
 */
package com.example.toa

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RoomDisplayActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val room = Firebase.database.reference.child("prayerRooms/r1")

    @Test fun displayShowsTheRoomLiveAndIsRememberedUntilLeft() {
        // One hour in milliseconds. With it, e2 sits one hour ahead, e1 two hours ahead, and e3
        // three hours back. e4 is three hours ahead but marked done, so only e2 and e1 should be
        // shown.
        val hour = 3_600_000L
        val now = System.currentTimeMillis()
        room.setValue(mapOf("name" to "Hall", "currentBroadcast" to mapOf("isActive" to true), "prayerQueue" to mapOf(
            "e1" to mapOf("prayerName" to "Asr", "scheduledTime" to now + 2 * hour),
            "e2" to mapOf("prayerName" to "Dhuhr", "imamName" to "Ali", "scheduledTime" to now + hour),
            "e3" to mapOf("prayerName" to "Fajr", "scheduledTime" to now - 3 * hour),
            "e4" to mapOf("prayerName" to "Isha", "scheduledTime" to now + 3 * hour, "status" to "done"))))
        // The callers start it from their activity.
        val caller = Robolectric.buildActivity(android.app.Activity::class.java).setup().get()
        RoomDisplayActivity.start(caller, "r1")
        // The intent that start queued on the caller is taken back with nextStartedActivity and
        // used to build the display, so the room id extra comes from start itself.
        val controller = Robolectric.buildActivity(RoomDisplayActivity::class.java, shadowOf(caller).nextStartedActivity).setup()
        shadowOf(Looper.getMainLooper()).idle()
        val activity = controller.get()
        fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()
        assertEquals("Hall", text(R.id.tvRoomName))
        assertEquals("🔴 LIVE", text(R.id.tvLiveStatus))
        // Past and done entries are left out; the rest come soonest first.
        assertEquals(listOf("🕌 Dhuhr · Ali", "🕌 Asr"), text(R.id.tvNextEntries).lines().map { it.substringAfter("  ") })
        assertEquals("r1", RoomDisplayActivity.savedRoomId(app))
        // The display follows the room as it changes.
        room.child("currentBroadcast/isActive").setValue(false)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("Off air", text(R.id.tvLiveStatus))
        // Leaving the display unpairs the device.
        activity.finish()
        controller.destroy()
        assertNull(RoomDisplayActivity.savedRoomId(app))
    }

    @Test fun bootReopensTheSavedRoomDisplay() {
        // Opening the display with room_id r1 is what saves the room that the boot broadcast
        // should restore.
        Robolectric.buildActivity(RoomDisplayActivity::class.java, Intent().putExtra("room_id", "r1")).setup()
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        val reopened = shadowOf(app).nextStartedActivity
        assertEquals(RoomDisplayActivity::class.java.name, reopened.component?.className)
        assertEquals("r1", reopened.getStringExtra("room_id"))
        // Masking with `and` checks only that NEW_TASK is set, whatever other flags come with it.
        // A receiver's context is not an activity, so an activity started from it needs that flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, reopened.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
