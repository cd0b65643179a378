/*
 * Robolectric UI tests drive QueueBottomSheet through MainTabActivity's Rooms tab, and once
 * through the map tab, for a room r1 whose admin is the anonymous signed-in user. setUp writes r1
 * with a proximity policy, a 200 m queue radius and an announcement, and sets
 * RoomsFragment.lastKnownLocation to r1's own coordinates; tearDown clears that location. Tests
 * seed entries with queue(), open the sheet with openSheet, and click rows, form dialogs and date
 * and time pickers found by walking view trees. They then check stored values through read(),
 * trigger times through alarms() and what the live list shows.
 */
package com.example.toa

import android.app.AlarmManager
import android.app.DatePickerDialog
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.Location
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.After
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
import org.robolectric.shadows.ShadowDialog
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class QueueBottomSheetTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Firebase.database.reference
    private val now = System.currentTimeMillis()
    /**
     * Set in setUp after the anonymous sign-in, and written as r1's admin.
     */
    private lateinit var uid: String

    /**
     * The path is relative to prayerRooms/r1; returns null when nothing is there or the listener
     * has not run.
     */
    private fun read(path: String): Any? {
        var value: Any? = null
        db.child("prayerRooms/r1/$path").get().addOnSuccessListener { value = it.value }
        idleMain()
        return value
    }

    /**
     * setValue replaces the whole entry with its own id field plus the given fields.
     */
    private fun queue(id: String, vararg fields: Pair<String, Any>) {
        db.child("prayerRooms/r1/prayerQueue/$id").setValue(mapOf("id" to id, *fields)); idleMain()
    }

    /**
     * Depth-first with the root first, then each child subtree in index order; index lookups such
     * as the second Spinner depend on this order.
     */
    private fun views(root: View): List<View> =
        listOf(root) + ((root as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * The latest dialog shown stays the latest after it closes, so tests keep form dialogs in
     * locals once a picker has opened over them.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun form(d: Dialog = dialog()) = views(d.window!!.decorView)
    /**
     * Sorted trigger times, so comparisons do not depend on the order of scheduling.
     */
    private fun alarms() = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.map { it.triggerAtTime }.sorted()

    private fun main() = Robolectric.buildActivity(MainTabActivity::class.java).setup().get().also { idleMain() }
    /**
     * Selecting a bottom-navigation item swaps the fragment in fragment_container; whatever sits
     * there after idling is returned.
     */
    private fun tab(main: MainTabActivity, item: Int): Fragment {
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = item; idleMain()
        return main.supportFragmentManager.findFragmentById(R.id.fragment_container)!!
    }

    /**
     * Measuring and laying out into a fixed 1000 by 5000 box makes the RecyclerView attach its
     * item views; only attached children are returned, in layout order.
     */
    private fun laidOut(list: RecyclerView): List<View> {
        list.measure(0, 0); list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    // The Rooms tab as MainTabActivity shows it; the room row's queue button opens the sheet.
    private fun openSheet(main: MainTabActivity = main()): QueueBottomSheet {
        // Clicks the queue button of the first room row; the sheet is then found in
        // RoomsFragment's child fragment manager under the tag queueSheet.
        val rooms = tab(main, R.id.nav_rooms) as RoomsFragment
        laidOut(rooms.requireView().findViewById(R.id.recyclerRooms))[0].findViewById<Button>(R.id.btnQueue).performClick()
        idleMain()
        return rooms.childFragmentManager.findFragmentByTag("queueSheet") as QueueBottomSheet
    }

    private fun rows(sheet: QueueBottomSheet) = laidOut(sheet.requireView().findViewById(R.id.recyclerQueue))
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()

    @Before fun setUp() {
        resetWorkManager()
        Firebase.auth.signInAnonymously(); idleMain()
        uid = Firebase.auth.currentUser!!.uid
        db.child("prayerRooms/r1").setValue(mapOf(
            "name" to "Al Falah", "latitude" to -6.2, "longitude" to 106.8, "admin" to uid,
            "queuePolicy" to "proximity", "queueRadius" to 200, "announcement" to "Bring a mat"))
        idleMain()
        // Same coordinates as r1, current time and 5 m accuracy, so the user is at the room and
        // inside the 200 m radius.
        RoomsFragment.lastKnownLocation = Location("gps").apply { latitude = -6.2; longitude = 106.8; time = now; accuracy = 5f }
    }

    /**
     * The location is shared across fragment instances, so it is cleared to keep it from reaching
     * later tests.
     */
    @After fun tearDown() { RoomsFragment.lastKnownLocation = null }

    @Test fun sheetFromRoomsTabAndMapShowsBannersPolicyAndLiveListInStatusOrder() {
        // a is pending by default at +3 h, b is already at iqomah at +5 h, c is a tahsin activity
        // at +1 h, and d is done an hour ago.
        queue("a", "prayerName" to "Isha", "scheduledTime" to now + 3 * HOUR)
        queue("b", "prayerName" to "Dhuhr", "scheduledTime" to now + 5 * HOUR, "status" to "iqomah")
        queue("c", "entryType" to "tahsin", "topic" to "Juz 30", "scheduledTime" to now + HOUR)
        queue("d", "prayerName" to "Fajr", "scheduledTime" to now - HOUR, "status" to "done")
        val main = main()
        val sheet = openSheet(main)
        val v = sheet.requireView()
        assertEquals("🕌 Queue — Al Falah", text(v, R.id.tvQueueTitle))
        assertEquals("📢 Bring a mat", text(v, R.id.bannerAnnouncement))
        assertEquals(View.GONE, v.findViewById<View>(R.id.bannerSuspended).visibility)
        // The admin line wins over the proximity policy because r1's admin is the signed-in user.
        assertEquals("⚙️ Admin — you can manage this queue", text(v, R.id.tvQueuePolicy))
        // Iqomah called first, then pending by time, then done.
        assertEquals(listOf("🕌 Dhuhr", "📿 Tahsin · Juz 30", "🕌 Isha", "🕌 Fajr"), rows(sheet).map { text(it, R.id.tvQueuePrayerName) })
        // The list is live.
        db.child("prayerRooms/r1/prayerQueue/b").removeValue(); idleMain()
        assertEquals(3, rows(sheet).size)

        // The map's popup opens the same sheet through its JavaScript bridge.
        val map = tab(main, R.id.nav_map) as GeofenceMapFragment
        val web = map.requireView().findViewById<WebView>(R.id.webView)
        // onPageFinished is called by hand so the map's page counts as loaded.
        shadowOf(web).webViewClient.onPageFinished(web, "file:///android_asset/geofence_map.html"); idleMain()
        (shadowOf(web).getJavascriptInterface("Android") as GeofenceMapFragment.GeofenceMapJsInterface).openQueue("r1")
        idleMain()
        val fromMap = map.childFragmentManager.findFragmentByTag("queueSheet") as QueueBottomSheet
        assertEquals(3, rows(fromMap).size)
    }

    @Test fun addEditAndDeleteAPrayerWithItsRemindersThenAddAnActivity() {
        val sheet = openSheet()
        sheet.requireView().findViewById<Button>(R.id.btnAddQueue).performClick(); idleMain()
        val add = dialog() as AlertDialog
        // The second Spinner gets index 2 and the third index 1, which the checks below read as
        // Asr and daily.
        form(add).filterIsInstance<Spinner>().let { it[1].setSelection(2); it[2].setSelection(1) }  // Asr, daily
        idleMain()
        form(add).filterIsInstance<EditText>().first { it.hint == "Imam name (optional)" }.setText("Yusuf")
        // The hint is captured before saving so its time can be compared with the stored one.
        val hint = form(add).filterIsInstance<TextView>().first { it.text.startsWith("Calculated Asr for this room: ") }.text
        add.getButton(BUTTON_POSITIVE).performClick(); idleMain()

        // single() also requires that the save wrote exactly one entry.
        val (id, entry) = (read("prayerQueue") as Map<*, *>).entries.single().let { it.key as String to it.value as Map<*, *> }
        assertEquals(listOf("Asr", "daily", "Yusuf", "pending"), listOf("prayerName", "recurrence", "imamName", "status").map { entry[it] })
        val at = entry["scheduledTime"] as Long
        // The stored time shows the same HH:mm as the calculated Asr hint.
        assertTrue(hint.contains(SimpleDateFormat("HH:mm").format(Date(at))))
        // No before-reminder, since this class never turns that setting on; with no delay set in
        // the form, the iqomah alarm comes 15 minutes after the prayer.
        assertEquals(listOf(at, at + 15 * MINUTE), alarms())  // at the time and at iqomah

        // Edit: the row's Edit, a new date and time through the pickers, Save.
        rows(sheet)[0].findViewById<Button>(R.id.btnQueueEdit).performClick(); idleMain()
        val edit = dialog() as AlertDialog
        form(edit).filterIsInstance<Button>().first { it.text.startsWith("📅") }.performClick(); idleMain()
        // Two days ahead; the same calendar is reused for the activity later in this test.
        val day = Calendar.getInstance().apply { add(Calendar.DATE, 2) }
        (dialog() as DatePickerDialog).run { updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DATE]); getButton(BUTTON_POSITIVE).performClick() }
        idleMain()
        (dialog() as TimePickerDialog).run { updateTime(18, 30); getButton(BUTTON_POSITIVE).performClick() }
        idleMain()
        edit.getButton(BUTTON_POSITIVE).performClick(); idleMain()
        // The pickers set the day, hour and minute; the seconds of the calculated time stay.
        val moved = read("prayerQueue/$id/scheduledTime") as Long
        // Compared in whole minutes, since the seconds of the calculated time stay.
        assertEquals(day.apply { set(Calendar.HOUR_OF_DAY, 18); set(Calendar.MINUTE, 30) }.timeInMillis / MINUTE, moved / MINUTE)
        // The alarms follow the new time and the old ones are gone, so only two remain.
        assertEquals(listOf(moved, moved + 15 * MINUTE), alarms())

        rows(sheet)[0].findViewById<Button>(R.id.btnQueueDelete).performClick(); idleMain()
        (dialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick(); idleMain()
        assertNull(read("prayerQueue/$id"))
        // Deleting the entry also cancels its alarms.
        assertEquals(emptyList<Long>(), alarms())
        assertEquals(0, rows(sheet).size)

        // An activity: Tahsin with a topic and an end time; no prayer-time hint, no reminders.
        sheet.requireView().findViewById<Button>(R.id.btnAddQueue).performClick(); idleMain()
        val activity = dialog() as AlertDialog
        // Index 5 of the first Spinner is the tahsin activity, as the row title below shows.
        form(activity).filterIsInstance<Spinner>()[0].setSelection(5); idleMain()
        // Either no Calculated hint exists or it is hidden for an activity.
        assertFalse(form(activity).any { it is TextView && it.text.startsWith("Calculated") && it.isShown })
        form(activity).filterIsInstance<EditText>().first { it.hint == "Topic / title (optional)" }.setText("Juz 30")
        // Tomorrow evening: the start shown may be a prayer time already past today.
        form(activity).filterIsInstance<Button>().first { it.text.startsWith("📅") }.performClick(); idleMain()
        (dialog() as DatePickerDialog).run { updateDate(day[Calendar.YEAR], day[Calendar.MONTH], day[Calendar.DATE]); getButton(BUTTON_POSITIVE).performClick() }
        idleMain()
        (dialog() as TimePickerDialog).run { updateTime(20, 0); getButton(BUTTON_POSITIVE).performClick() }
        idleMain()
        // The clock button sets the activity's end time.
        form(activity).filterIsInstance<Button>().first { it.text.startsWith("🕓") }.performClick(); idleMain()
        (dialog() as TimePickerDialog).run { updateTime(23, 59); getButton(BUTTON_POSITIVE).performClick() }
        idleMain()
        activity.getButton(BUTTON_POSITIVE).performClick(); idleMain()
        val tahsin = (read("prayerQueue") as Map<*, *>).values.single() as Map<*, *>
        assertEquals("23:59", SimpleDateFormat("HH:mm").format(Date(tahsin["endTime"] as Long)))
        assertEquals("📿 Tahsin · Juz 30", text(rows(sheet)[0], R.id.tvQueuePrayerName))
        assertEquals(emptyList<Long>(), alarms())
    }

    @Test fun adminCallsIqomahOnAPrayerWhoseTimeHasCome() {
        // Queued 5 minutes after its time with a 10-minute delay, so iqomah is at most 5 minutes
        // away when the entry is written.
        queue("a", "prayerName" to "Maghrib", "scheduledTime" to now - 5 * MINUTE, "iqomahDelayMinutes" to 10)
        val sheet = openSheet()
        // 5 min left when queued; a slow machine may take a minute or more to open the sheet.
        assertTrue(text(rows(sheet)[0], R.id.tvIqomahCountdown).matches(Regex("Iqomah in [1-4] min")))
        rows(sheet)[0].findViewById<Button>(R.id.btnCallIqomah).performClick(); idleMain()
        // Calling iqomah sets both the entry's status and its iqomahStatus.
        assertEquals(listOf("iqomah", "started"), listOf(read("prayerQueue/a/status"), read("prayerQueue/a/iqomahStatus")))
        val row = rows(sheet)[0]
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.tvIqomahBadge).visibility)
        assertEquals(View.GONE, row.findViewById<View>(R.id.layoutIqomahAction).visibility)
    }

    @Test fun joinWithWalkingTimeIsCountedListedAndLeft() {
        // The guest nickname becomes the attendee's displayName.
        app.getSharedPreferences("toa_prefs", 0).edit().putString("guest_nickname", "Amir").commit()
        queue("a", "prayerName" to "Isha", "scheduledTime" to now + HOUR)
        val sheet = openSheet()
        // A cancelled join leaves the button usable.
        rows(sheet)[0].findViewById<Button>(R.id.btnJoinPrayer).performClick(); idleMain()
        (dialog() as AlertDialog).getButton(BUTTON_NEGATIVE).performClick(); idleMain()
        assertTrue(rows(sheet)[0].findViewById<Button>(R.id.btnJoinPrayer).isEnabled)

        rows(sheet)[0].findViewById<Button>(R.id.btnJoinPrayer).performClick(); idleMain()
        val join = dialog() as AlertDialog
        // The join dialog holds a single field, the walking minutes; the text "7" is stored as the
        // Long 7.
        form(join).filterIsInstance<EditText>().single().setText("7")
        join.getButton(BUTTON_POSITIVE).performClick(); idleMain()
        assertEquals(mapOf("uid" to uid, "displayName" to "Amir", "walkingMinutes" to 7L),
            (read("prayerQueue/a/attendees/$uid") as Map<*, *>).filterKeys { it != "joinedAt" })
        assertEquals(1L, read("prayerQueue/a/attendeeCount"))
        // The button shows the count and opens the attendee list, whose first item is the
        // nickname.
        rows(sheet)[0].findViewById<Button>(R.id.btnQueueAttendees).run { assertEquals("👥 1 joining", text); performClick() }
        idleMain()
        assertEquals("Amir", (dialog() as AlertDialog).listView.adapter.getItem(0))

        rows(sheet)[0].findViewById<Button>(R.id.btnLeaveQueue).performClick(); idleMain()
        // The only attendee leaving removes the attendees node entirely, and the count drops to
        // zero.
        assertNull(read("prayerQueue/a/attendees"))
        assertEquals(0L, read("prayerQueue/a/attendeeCount"))
        rows(sheet)[0].findViewById<Button>(R.id.btnJoinPrayer).run { assertTrue(isShown && isEnabled) }
    }

    // Closed before the database answers: the write stands and nothing asks the closed sheet for its context.
    @Test fun aSheetClosedBeforeTheDatabaseAnswersStillCompletesItsWrites() {
        // attendeeCount 1 gives the attendees button something to list.
        queue("a", "prayerName" to "Maghrib", "scheduledTime" to now - 5 * MINUTE, "iqomahDelayMinutes" to 10, "attendeeCount" to 1)
        val main = main()
        // Opens a fresh sheet, clicks the button and removes the sheet with commitNow before any
        // idle, so the database answer arrives after the fragment is gone.
        fun closedAfter(button: Int) = openSheet(main).run { rows(this)[0].findViewById<Button>(button).performClick(); parentFragmentManager.beginTransaction().remove(this).commitNow() }
        closedAfter(R.id.btnCallIqomah); idleMain()
        assertEquals("iqomah", read("prayerQueue/a/status"))
        // Only checks that the attendees lookup finishes without the closed sheet failing.
        closedAfter(R.id.btnQueueAttendees); idleMain()
        // The delete confirmation outlives the sheet, and confirming it still removes the entry.
        closedAfter(R.id.btnQueueDelete)
        (dialog() as AlertDialog).getButton(BUTTON_POSITIVE).performClick(); idleMain()
        assertNull(read("prayerQueue/a"))
    }

    // canAdd and the policy line: suspension first, then admin, then the distance under an open policy.
    @Test fun policyLineAndAddButtonFollowSuspensionAdminAndDistance() {
        val main = main()
        // Each room is paired with the policy line its sheet must show.
        val cases = listOf(
            PrayerRoom(id = "r1", admin = uid, isDisabled = true, disabledReason = "repairs") to "🚫 Room suspended — queue is read-only",
            PrayerRoom(id = "r1", admin = uid) to "⚙️ Admin — you can manage this queue",
            PrayerRoom(id = "r1", queuePolicy = "proximity", queueRadius = 100, distanceMeters = 80f) to "📍 You are nearby — you can add to queue",
            PrayerRoom(id = "r1", queuePolicy = "public", queueRadius = 100, distanceMeters = 300f) to "📍 Get within 100m to add (you are 300m away)",
            PrayerRoom(id = "r1", queuePolicy = "public", queueRadius = 100) to "📍 Get within 100m to add (your distance is unknown)",
            PrayerRoom(id = "r1", queueRadius = 100, distanceMeters = 10f) to "🔒 Only admin can add to queue")
        // mapIndexed shows all six sheets first, under tags s0 to s5; the second map then idles
        // and takes each sheet's view.
        val seen = cases.mapIndexed { i, (room, _) ->
            QueueBottomSheet.forRoom(room, uid).also { it.show(main.supportFragmentManager, "s$i") }
        }.map { idleMain(); it.requireView() }
        assertEquals(cases.map { it.second }, seen.map { text(it, R.id.tvQueuePolicy) })
        // Only the admin and the nearby proximity cases show Add; the public cases stay hidden at
        // 300 m or at an unknown distance, and the last case, with no policy set, is admin-only.
        assertEquals(listOf(false, true, true, false, false, false), seen.map { it.findViewById<View>(R.id.btnAddQueue).visibility == View.VISIBLE })
        // The suspended room's banner carries its disabledReason.
        assertEquals("🚫 Room suspended: repairs", text(seen[0], R.id.bannerSuspended))
    }

    private companion object {
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
    }
}
