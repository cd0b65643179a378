/*
 * Drives every control of the Settings tab inside MainTabActivity under Robolectric, then checks
 * that each choice reaches the code that reads it. Those readers are SettingsFragment's static
 * getters, NotificationHelper, NearbySettings, TopicSubscriptionManager, the Firebase user and the
 * database. Each test starts from openSettingsTab, which resets WorkManager, signs in anonymously
 * and selects the Settings item. Screens reached from Settings, such as analytics and logs, are
 * found afterwards in the same fragment container. Some steps finish off the main thread, and the
 * test polls for them with short sleeps.
 */
package com.example.toa

import android.app.Activity
import android.content.Intent
import android.content.pm.ResolveInfo
import android.media.RingtoneManager
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.widget.SwitchCompat
import com.google.android.material.bottomnavigation.BottomNavigationView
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import kotlinx.coroutines.runBlocking
import java.io.File
import java.util.Calendar

/** Every control of the Settings tab, driven as a user would in MainTabActivity. */
@RunWith(RobolectricTestRunner::class)
class SettingsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var main: MainTabActivity
    private lateinit var settings: SettingsFragment

    @Before fun openSettingsTab() {
        resetWorkManager()
        Firebase.auth.signInAnonymously()
        main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get(); idleMain()
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_settings; idleMain()
        // Kept in a field and looked up again after a tab switch, since returning to the tab can
        // bring a different fragment instance.
        settings = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment
    }

    private fun <T : View> v(id: Int): T = settings.requireView().findViewById(id)
    private fun text(id: Int) = v<TextView>(id).text.toString()
    private fun click(id: Int) { v<View>(id).performClick(); idleMain() }
    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun press(which: Int) { dialog().getButton(which).performClick(); idleMain() }

    @Test fun switchesQuietHoursAndStatusCardReachTheirReaders() {
        // Turning sound off leaves vibration, so pickChannel returns the channel id that starts
        // with v_. Turning vibration off as well gives the q_ channel.
        click(R.id.switchSound)
        assertEquals("VIBRATION ONLY", text(R.id.tvBroadcastMode))
        assertTrue(NotificationHelper.pickChannel(app, "s", "v", "q").startsWith("v_"))
        click(R.id.switchVibration)
        assertEquals("SILENT", text(R.id.tvBroadcastMode))
        assertTrue(NotificationHelper.pickChannel(app, "s", "v", "q").startsWith("q_"))
        click(R.id.switchLocation)
        assertFalse(SettingsFragment.isLocationEnabled(app))
        assertEquals("DISABLED", text(R.id.tvLocationStatus))

        // Quiet hours on, the window set to this hour: notifications see it active.
        assertFalse(SettingsFragment.isQuietHoursActive(app))
        click(R.id.switchQuietHours)
        assertEquals(View.VISIBLE, v<View>(R.id.rowQuietHoursTimes).visibility)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        // Focus is taken and dropped around each edit, as a user leaving the field would. The
        // start and end are both set to the current hour.
        for (id in listOf(R.id.etQuietHoursStart, R.id.etQuietHoursEnd)) v<EditText>(id).run {
            requestFocus(); setText("$hour"); clearFocus()
        }
        idleMain()
        // A window that starts and ends on the current hour counts as active now.
        assertTrue(SettingsFragment.isQuietHoursActive(app))
        assertEquals("ENABLED ($hour:00 — $hour:00)", text(R.id.tvQuietHoursStatus))

        click(R.id.btnQuickTutorial)
        assertEquals("🔊 Broadcast Audio Guide", title())
    }

    @Test fun autoplayDelayAndAutoplayOnConnectsToALiveRoom() {
        // The live room's broadcaster is a different user, so this device can join it as a
        // listener.
        Firebase.database.reference.child("prayerRooms/r1").setValue(mapOf("name" to "Hall",
            "webrtc" to mapOf("isActive" to true, "broadcasterId" to "someone-else")))
        // The first click turns autoplay off, which disables the delay spinner and dims its row to
        // half opacity.
        click(R.id.switchAutoplay)
        assertFalse(SettingsFragment.isAutoplayEnabled(app))
        assertFalse(v<Spinner>(R.id.spinnerAutoplayDelay).isEnabled)
        assertEquals(0.5f, v<View>(R.id.rowAutoplayDelay).alpha)
        click(R.id.switchAutoplay)
        // With autoplay on again, the fourth delay option is stored as 60 seconds.
        v<Spinner>(R.id.spinnerAutoplayDelay).setSelection(3); idleMain()
        assertEquals(60, SettingsFragment.getAutoplayDelaySeconds(app))
        // Switching on joins the live room at once.
        val service = shadowOf(app).nextStartedService
        assertEquals(AudioStreamService::class.java.name, service.component?.className)
        assertEquals("r1", service.getStringExtra("room_id"))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.globalListeningBar).visibility)
    }

    @Test fun nearbyDistanceAndDarkModeAreSavedOnlyWhenChosen() {
        // No toast yet shows that opening the tab does not count as a choice, even though the
        // spinners get their initial selections.
        assertNull("no toast on open", ShadowToast.getTextOfLatestToast())
        click(R.id.rowNearbyDistance)
        // The third entry of the distance list is stored as 1000 m.
        dialog().listView.performItemClick(null, 2, 0); idleMain()
        assertEquals(1000f, NearbySettings.get(app))
        assertEquals("1000 m", text(R.id.tvNearbyDistance))

        // Earlier tests' activities stay registered with AppCompat, and night mode would recreate them too.
        AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").run { isAccessible = true
            (get(null) as MutableCollection<java.lang.ref.WeakReference<AppCompatDelegate>>).removeAll { it.get() !== main.delegate } }
        v<Spinner>(R.id.spinnerDarkMode).setSelection(2); idleMain()
        assertEquals("dark", SettingsFragment.getDarkModePreference(app))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Dark mode preference saved"))
        // The default night mode is process-wide, so it is set back for later tests.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)
    }

    @Test fun notificationSoundPickerResultIsStoredAndGivenToTheChannels() {
        click(R.id.rowSoundPicker)
        // Peeks rather than takes the intent, because receiveResult needs the same request again
        // later.
        val picker = shadowOf(main).peekNextStartedActivityForResult().intent
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.action)
        val tone = Uri.parse("content://media/internal/audio/media/7")
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone))
        val sounds = shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).notificationChannels
            .map { (it as android.app.NotificationChannel).sound }
        // The chosen tone is set as the sound of the notification channels.
        assertTrue(tone in sounds)
        // The picker's silent choice goes back to the default sound.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent())
        assertEquals("Default Sound", text(R.id.tvSoundName))
    }

    @Test fun profileAccountAndDialogRows() {
        // An anonymous user is shown as a guest.
        assertEquals("Guest User", text(R.id.tvAccountEmail))
        v<EditText>(R.id.etProfileName).setText("Amina")
        click(R.id.btnSaveName)
        assertEquals("Name updated", ShadowToast.getTextOfLatestToast())
        assertEquals("Amina", Firebase.auth.currentUser!!.displayName)
        // The name goes both to the Firebase profile and to the local guest nickname.
        assertEquals("Amina", app.getSharedPreferences("toa_prefs", 0).getString("guest_nickname", null))
        // Saved, then the tab left before the update completes: the name is kept all the same.
        v<EditText>(R.id.etProfileName).setText("Amina K")
        // The click is not followed by an idle; the tab is switched first and the update must
        // still complete.
        v<View>(R.id.btnSaveName).performClick()
        main.selectTab(R.id.nav_home); main.supportFragmentManager.executePendingTransactions(); idleMain()
        assertEquals("Amina K", Firebase.auth.currentUser!!.displayName)
        main.selectTab(R.id.nav_settings); idleMain()
        settings = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as SettingsFragment

        click(R.id.btnUpgradeAccount)
        val upgrade = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, upgrade.component?.className)
        assertTrue(upgrade.getBooleanExtra("show_form", false))

        click(R.id.btnMyAccountQr)
        assertEquals("🪪 My account QR", title())
        click(R.id.rowAbout)
        assertEquals("About Toa", title())

        // No vendor's battery screen on this device: the generic one opens.
        shadowOf(main.application).checkActivities(true)
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_POWER_USAGE_SUMMARY),
            ResolveInfo().apply { activityInfo = android.content.pm.ActivityInfo().apply { packageName = "settings"; name = "Battery" } })
        click(R.id.rowBatteryOptimization)
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(Intent.ACTION_POWER_USAGE_SUMMARY, shadowOf(main).nextStartedActivity.action)
    }

    @Test fun clearCacheAndRoomDisplayPicker() {
        val cached = File(app.cacheDir, "audio/a.opus").apply { parentFile!!.mkdirs(); writeText("x") }
        click(R.id.rowClearCache)
        press(AlertDialog.BUTTON_POSITIVE)
        // Polls up to 50 times, 20 ms apart, because the cache deletion is not waited for by
        // idling the main looper.
        for (i in 0 until 50) if (cached.parentFile!!.exists()) Thread.sleep(20)
        assertFalse(cached.parentFile!!.exists())

        Firebase.database.reference.child("prayerRooms/r1/name").setValue("Hall")
        click(R.id.btnRoomDisplay)
        assertEquals("🖥️ Which room is this device for?", title())
        // The single room r1 is the first entry, and picking it starts the display for that room.
        dialog().listView.performItemClick(null, 0, 0); idleMain()
        val display = shadowOf(main).nextStartedActivity
        assertEquals(RoomDisplayActivity::class.java.name, display.component?.className)
        assertEquals("r1", display.getStringExtra("room_id"))
    }

    @Test fun signOutUnsubscribesTheRecordedTopicsAndEndsAtLogin() {
        val uid = Firebase.auth.currentUser!!.uid
        // Seeds a token so that sign-out can be shown to remove the user's fcmTokens node.
        Firebase.database.reference.child("fcmTokens/$uid/1").setValue("token")
        TopicSubscriptionManager.record(app, setOf("s1", "s2"))
        click(R.id.btnSignOut)
        press(AlertDialog.BUTTON_POSITIVE)
        assertNull(Firebase.auth.currentUser)
        assertFalse(Firebase.database.reference.child("fcmTokens/$uid").get().result.exists())
        // FCM's server can't be had here, so the unsubscriptions never succeed and the recorded
        // rooms stay for a later retry, as the code keeps them on failure.
        assertEquals(setOf("s1", "s2"), TopicSubscriptionManager.subscribedRoomIds(app))
        val login = shadowOf(main).nextStartedActivity
        assertEquals(LoginActivity::class.java.name, login.component?.className)
        // CLEAR_TASK means the login screen replaces the task, so going back cannot return to the
        // signed-in screens.
        assertTrue(login.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
    }

    @Test fun analyticsShowsTheBroadcastHistoryKeptInRoom() {
        val cache = OfflineCacheManager.getInstance(app)
        runBlocking {
            cache.clearAllCache()
            // The three records give 3 broadcasts and 3+4+0 = 7 listeners. That averages to 2 when
            // truncated. Fajr appears twice, r1 is the room with most broadcasts, and 125+60+3600
            // = 3785 s is 63 minutes, shown as 1h 3m.
            cache.recordBroadcast("r1", "Fajr", "", 125, 3, "high")
            cache.recordBroadcast("r1", "Fajr", "", 60, 4, "medium")
            cache.recordBroadcast("r2", "Isha", "", 3600, 0, "high")
        }
        click(R.id.btnViewAnalytics)
        val analytics = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as AnalyticsFragment
        fun shown(id: Int) = analytics.requireView().findViewById<TextView>(id).text.toString()
        // Waits up to about two seconds for the statistics, which are filled in after the screen
        // opens.
        for (i in 0 until 100) if (shown(R.id.tvTotalBroadcasts).isEmpty()) { Thread.sleep(20); idleMain() }
        assertEquals(listOf("3", "7", "2", "Fajr", "r1", "1h 3m"), listOf(R.id.tvTotalBroadcasts, R.id.tvTotalListeners,
            R.id.tvAverageListeners, R.id.tvMostPopularPrayer, R.id.tvFavoriteRoom, R.id.tvTotalPlayTime).map { shown(it) })
        // One row for each distinct quality: high and medium.
        assertEquals(2, analytics.requireView().findViewById<android.widget.LinearLayout>(R.id.containerQualityStats).childCount)
    }

    @Test fun logsShowAppLoggerLinesFilterClearAndExport() {
        // AppLogger's instance outlives a Robolectric test (one per process on a phone): start it on this one.
        AppLogger::class.java.getDeclaredField("instance").run { isAccessible = true; set(null, null) }
        val logger = AppLogger.init(app)
        logger.d("Tag", "debug line"); logger.w("Tag", "warn line"); logger.e("Tag", "error line")
        click(R.id.btnViewLogs)
        val logs = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as LogsFragment
        fun <T : View> lv(id: Int): T = logs.requireView().findViewById(id)
        assertEquals("3 logs", lv<TextView>(R.id.tvTotalLogs).text.toString())
        // The fifth filter entry leaves only the error line out of the three logged.
        lv<Spinner>(R.id.filterLevel).setSelection(4); idleMain()
        assertTrue(lv<TextView>(R.id.tvLogs).text.lines().single().endsWith("[Tag] error line"))

        lv<View>(R.id.btnExport).performClick(); idleMain()
        val chooser = shadowOf(main).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The export is shared as a FileProvider content URI, and reading it through the content
        // resolver gives the formatted log file.
        assertEquals("content://com.example.toa.fileProvider", "${uri.scheme}://${uri.authority}")
        assertTrue(app.contentResolver.openInputStream(uri)!!.reader().readText().contains("[ERROR] Tag: error line"))

        lv<View>(R.id.btnClear).performClick(); idleMain()
        assertEquals("0 logs", lv<TextView>(R.id.tvTotalLogs).text.toString())
        // After clearing, the count is zero and the empty-filter message replaces the lines.
        assertEquals("No logs found for current filter", lv<TextView>(R.id.tvLogs).text.toString())
    }
}
