/*
 * Robolectric tests cover prayer-queue reminders, the auto-fill worker that writes prayers into
 * rooms, and PrayerQueue's recurrence helpers, all against the Realtime Database and Android
 * shadows. setUp makes Asia/Jakarta the default zone and tearDown restores the saved one, so every
 * date these tests format or build falls on Jakarta days. The reminder test reads alarms from the
 * shadow AlarmManager, fires them and checks the posted notifications. The worker test seeds three
 * rooms, polls the database until rows appear, reruns the worker and compares the rows. The last
 * two tests call getEffectiveEntry and occursNear directly, with times built from the MINUTE, HOUR
 * and DAY constants.
 */
package com.example.toa

import android.app.AlarmManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

@RunWith(RobolectricTestRunner::class)
class PrayerQueueTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Firebase.database.reference
    private val zone = TimeZone.getDefault()
    /**
     * Epoch milliseconds, so the zone change in setUp does not alter it; each test gets its own
     * instance and so its own value.
     */
    private val now = System.currentTimeMillis()

    @Before fun setUp() {
        resetWorkManager()
        // The room is in Jakarta; the device is there too, so its prayers fall on the device's days.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Jakarta"))
    }

    /**
     * Puts back the saved zone so later test classes in the same JVM do not inherit Jakarta.
     */
    @After fun tearDown() = TimeZone.setDefault(zone)

    // Alarms at the time, before it and at iqomah; each one, when it goes off, is shown by NotificationReceiver.
    @Test fun remindersGoOffAsNotifications() {
        // commit() writes synchronously, so the flag is stored before scheduling; it enables the
        // reminder expected 15 minutes before the prayer.
        app.getSharedPreferences("toa_settings", Context.MODE_PRIVATE).edit().putBoolean("pref_notify_before", true).commit()
        // One hour ahead keeps all three alarms in the future: the earliest is 45 minutes from
        // now.
        val at = now + HOUR
        NotificationHelper.schedulePrayerNotifications(app,
            PrayerQueue(id = "e1", prayerName = "Maghrib", imamName = "Yusuf", scheduledTime = at, iqomahDelayMinutes = 10), "Al Falah")
        // Sorted by trigger time so the check below does not depend on the order the alarms were
        // registered.
        val alarms = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.sortedBy { it.triggerAtTime }
        // With at = now + 60 min, the expected triggers are now + 45 min, now + 60 min and now +
        // 70 min, the last from iqomahDelayMinutes = 10.
        assertEquals(listOf(at - 15 * MINUTE, at, at + 10 * MINUTE), alarms.map { it.triggerAtTime })

        // Each PendingIntent is sent, and the looper is idled before the notifications are read.
        alarms.forEach { it.operation!!.send() }
        idleMain()
        val shown = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // Compared as sets, so the posting order does not matter, but all three titles must be
        // present.
        assertEquals(setOf("⏰ Maghrib reminder — Al Falah", "🕌 Maghrib — Al Falah", "🔔 Iqomah! Maghrib — Al Falah"),
            shown.map { it.extras.getString(Notification.EXTRA_TITLE) }.toSet())
        assertTrue(shown.all { it.extras.getString(Notification.EXTRA_TEXT)!!.endsWith(" · Imam: Yusuf") })
        // single() also requires exactly one notification whose title starts with the bell, and
        // its channel id must begin with toa_iqomah.
        assertTrue(shown.single { it.extras.getString(Notification.EXTRA_TITLE)!!.startsWith("🔔") }.channelId.startsWith("toa_iqomah"))
    }

    /**
     * Polls up to 300 times at 100 ms intervals, about 30 s, and returns on SUCCEEDED; any other
     * state keeps it polling until it throws with the last state seen.
     */
    private fun awaitWork(id: java.util.UUID) {
        var state: WorkInfo.State? = null
        repeat(300) {
            idleMain()
            state = WorkManager.getInstance(app).getWorkInfoById(id).get()?.state
            if (state == WorkInfo.State.SUCCEEDED) return
            Thread.sleep(100)
        }
        throw AssertionError("the worker did not finish: $state")
    }

    /**
     * Rows are set only inside the success listener, so a read that fails or has not been
     * delivered yields an empty list; each pair is a prayer name and its scheduledTime as a
     * yyyy-MM-dd date in the default zone.
     */
    private fun queued(room: String): List<Pair<String, String>> {
        var rows = emptyList<Pair<String, String>>()
        db.child("prayerRooms/$room/prayerQueue").get().addOnSuccessListener { s ->
            rows = s.children.map { it.child("prayerName").value as String to
                SimpleDateFormat("yyyy-MM-dd").format(Date(it.child("scheduledTime").value as Long)) }
        }
        idleMain()
        return rows
    }

    // Today's prayers still to come and tomorrow's five are added once, for opted-in rooms its admin runs.
    @Test fun autoFillWorkerAddsARoomsPrayersOnce() {
        // The anonymous user's uid becomes the admin of the rooms written below.
        Firebase.auth.signInAnonymously(); idleMain()
        val uid = Firebase.auth.currentUser!!.uid
        val room = mapOf("latitude" to -6.2, "longitude" to 106.8, "admin" to uid, "autoQueueFromPrayerTimes" to true)
        // "off" is the same room without the opt-in flag, and "other" keeps the flag while the
        // added pair replaces the admin, so only "auto" meets both conditions.
        db.updateChildren(mapOf("prayerRooms/auto" to room, "prayerRooms/off" to room - "autoQueueFromPrayerTimes",
            "prayerRooms/other" to room + ("admin" to "someone")))
        idleMain()
        // The loop below watches the database rather than a work id, since this request's id is
        // not returned here.
        PrayerQueueAutoFillWorker.schedule(app)
        // Formatted in the Jakarta default zone, the same way queued formats each row's date.
        val tomorrow = SimpleDateFormat("yyyy-MM-dd").format(Date(now + 24 * HOUR))
        // Stops once tomorrow has five rows; if that never happens the loop runs out and the
        // assertions below fail with the actual rows.
        for (i in 0 until 300) { if (queued("auto").count { it.second == tomorrow } == 5) break; Thread.sleep(100) }
        val first = queued("auto")
        // Order-sensitive: snapshot children come back in key order, so the keys must sort in
        // prayer order.
        assertEquals(listOf("Fajr", "Dhuhr", "Asr", "Maghrib", "Isha"), first.filter { it.second == tomorrow }.map { it.first })
        // No name-and-date pair repeats across today's and tomorrow's rows.
        assertEquals(first.distinct(), first)

        // A second run through a plain one-time request, awaited until it succeeds.
        val again = OneTimeWorkRequestBuilder<PrayerQueueAutoFillWorker>().build()
        WorkManager.getInstance(app).enqueue(again)
        awaitWork(again.id)
        // Unchanged rows show that the second run added nothing.
        assertEquals(first, queued("auto"))
        // Both other rooms must be empty, so the concatenation is empty.
        assertEquals(emptyList<Any>(), queued("off") + queued("other"))
    }

    /**
     * start is 3 days and 1 hour ago, so today's daily occurrence, start + 3 days, began one hour
     * ago.
     */
    @Test fun recurringEntryShowsItsNextOccurrenceUntilTheSeriesEnds() {
        val start = Calendar.getInstance().apply { add(Calendar.DATE, -3); add(Calendar.HOUR_OF_DAY, -1) }.timeInMillis
        val daily = PrayerQueue(prayerName = "Fajr", scheduledTime = start, recurrence = "daily", status = "iqomah", attendeeCount = 4)
        // Today's occurrence stays for its 2-hour window, with status and count reset.
        assertEquals(PrayerQueue(prayerName = "Fajr", scheduledTime = start + 3 * DAY, recurrence = "daily"), daily.getEffectiveEntry(now))
        // The series ends one day after start, before today's occurrence, so the entry comes back
        // unchanged.
        val ended = daily.copy(recurrenceEndDate = start + DAY)
        assertEquals(ended, ended.getEffectiveEntry(now))
        // A one-off entry is returned as it is, with its old status and count.
        val once = daily.copy(recurrence = "once")
        assertEquals(once, once.getEffectiveEntry(now))
        // A monthly series on the 31st keeps the clamped day.
        val jan31 = Calendar.getInstance().apply { clear(); set(2023, Calendar.JANUARY, 31, 12, 0) }.timeInMillis
        // clear() zeroes the seconds and milliseconds, so exact equality with the computed time is
        // possible.
        val mar28 = Calendar.getInstance().apply { clear(); set(2023, Calendar.MARCH, 28, 12, 0) }.timeInMillis
        // In 2023, 31 January plus one month clamps to 28 February, and the next month keeps 28,
        // giving 28 March instead of 31 March.
        assertEquals(mar28, PrayerQueue(scheduledTime = jan31, recurrence = "monthly").getEffectiveEntry(mar28 + HOUR).scheduledTime)
    }

    // The worker's duplicate check: an entry or any occurrence of its series within the tolerance.
    @Test fun occursNearMatchesTheSeriesWithinToleranceAndEndDate() {
        // One series starting now and repeating every 7 days; the checks below use a 30-minute
        // tolerance.
        val weekly = PrayerQueue(scheduledTime = now, recurrence = "weekly")
        // Two weeks on, 20 minutes off, is within 30 minutes of an occurrence.
        assertTrue(weekly.occursNear(now + 14 * DAY + 20 * MINUTE, 30 * MINUTE))
        // 40 minutes off is outside the tolerance.
        assertFalse(weekly.occursNear(now + 14 * DAY + 40 * MINUTE, 30 * MINUTE))
        // The end date at day 10 cuts off the occurrence at day 14.
        assertFalse(weekly.copy(recurrenceEndDate = now + 10 * DAY).occursNear(now + 14 * DAY, 30 * MINUTE))
        // A one-off entry does not match a time a week later.
        assertFalse(weekly.copy(recurrence = "once").occursNear(now + 7 * DAY, 30 * MINUTE))
        // An entry with scheduledTime 0 matches nothing, even at time 0.
        assertFalse(weekly.copy(scheduledTime = 0).occursNear(0, 30 * MINUTE))
    }

    /**
     * Durations in milliseconds, to match System.currentTimeMillis and the alarm trigger times.
     */
    private companion object {
        const val MINUTE = 60_000L
        const val HOUR = 60 * MINUTE
        const val DAY = 24 * HOUR
    }
}
