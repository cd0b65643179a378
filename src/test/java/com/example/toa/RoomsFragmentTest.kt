/*
 * Exercises RoomsFragment inside MainTabActivity under Robolectric, with a simulated GPS fix and
 * rooms written straight to the Firebase Realtime Database. setUp clears the fragment's static
 * fields, signs in anonymously and places the user at latitude -6.2. Rooms are then placed a given
 * number of degrees north on the same longitude, so every distance is a north–south one. The
 * helpers read rows from a laid-out RecyclerView and drive the latest AlertDialog. Most checks
 * read the written data back from the database, or inspect toasts and started intents and
 * services.
 */
package com.example.toa

import android.Manifest
import android.app.Activity
import android.app.DatePickerDialog
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import com.google.zxing.client.android.Intents
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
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

@RunWith(RobolectricTestRunner::class)
class RoomsFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db = Firebase.database.reference
    /**
     * Set in setUp from the anonymous sign-in. It is the admin of the "mine" rooms and the key of
     * join requests and listener entries.
     */
    private lateinit var uid: String
    /**
     * Assigned by openRoomsTab or by the deep-link test; the other tests reach the global
     * listening bar and started activities through it.
     */
    private lateinit var main: MainTabActivity

    @Before fun setUp() {
        resetWorkManager()
        // These companion fields outlive a single test in the same process, so a location or
        // pending room left by an earlier test would leak into the next.
        RoomsFragment.lastKnownLocation = null; RoomsFragment.pendingOpenRoomId = null
        // currentUser is read right after the call without waiting on the task, so the test
        // depends on the sign-in having set the user by then.
        Firebase.auth.signInAnonymously(); uid = Firebase.auth.currentUser!!.uid
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // Every test starts standing at the rooms' base latitude, so a room's distance is just its
        // north offset.
        moveTo(-6.2)
    }

    /** The user stands at latitude [lat]; 0.001 degrees north is about 111 m. */
    private fun moveTo(lat: Double) {
        // Longitude is fixed at 106.8, the same as every room's, so moving only changes latitude.
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = 106.8; time = System.currentTimeMillis() }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here); idleMain()
    }

    /**
     * Fields passed in are added after the defaults and replace matching keys, so a room can
     * override broadcastRadius or name. The default radius of 500 is what the silent-zone test
     * compares against.
     */
    private fun room(id: String, north: Double, vararg fields: Pair<String, Any>) = db.child("prayerRooms/$id").setValue(
        mapOf("name" to id, "latitude" to -6.2 + north, "longitude" to 106.8, "broadcastRadius" to 500) + fields)

    /**
     * Reads the task's result straight away, with no wait, and returns null for an absent path.
     * The deletion checks rely on that null.
     */
    private fun read(path: String) = db.child(path).get().result.value

    /** MainTabActivity with its Rooms tab selected. */
    private fun openRoomsTab(): RoomsFragment {
        main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        // Selecting the bottom item, rather than creating the fragment directly, runs the same tab
        // switch a user would.
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_rooms; idleMain()
        return main.supportFragmentManager.findFragmentById(R.id.fragment_container) as RoomsFragment
    }

    /**
     * The RecyclerView is measured and laid out in a 1000×5000 box so that it creates its rows.
     * Only rows that were laid out are returned, in display order.
     */
    private fun RoomsFragment.rows(): List<View> = requireView().findViewById<RecyclerView>(R.id.recyclerRooms).let { list ->
        list.measure(0, 0); list.layout(0, 0, 1000, 5000); (0 until list.childCount).map { list.getChildAt(it) }
    }
    private fun RoomsFragment.names() = rows().map { it.findViewById<TextView>(R.id.tvRoomName).text.toString() }
    private fun RoomsFragment.row(name: String) = rows().first { it.findViewById<TextView>(R.id.tvRoomName).text == name }
    private fun View.click(id: Int) { findViewById<View>(id).performClick(); idleMain() }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun press(which: Int) { dialog().getButton(which).performClick(); idleMain() }
    /**
     * Clicks the first list item whose text starts with label. It throws if none matches, so a
     * renamed menu entry fails the test at once.
     */
    private fun choose(label: String) = dialog().listView.let { list ->
        list.performItemClick(null, (0 until list.adapter.count).first { "${list.adapter.getItem(it)}".startsWith(label) }, 0L); idleMain()
    }
    private fun type(text: String) = dialog().views(EditText::class.java)[0].setText(text)
    private fun <T : View> Dialog.views(type: Class<T>) = window!!.decorView.views(type)
    /**
     * Collects the view itself when it matches type, then each child depth-first, so the index
     * order follows the layout order.
     */
    private fun <T : View> View.views(type: Class<T>): List<T> = listOfNotNull(type.takeIf { it.isInstance(this) }?.cast(this)) +
        ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views(type) } } ?: emptyList())
    /**
     * Every admin action goes through the row's Manage button and a list dialog, so each call
     * opens a fresh menu.
     */
    private fun manage(rooms: RoomsFragment, item: String, room: String = "mine") { rooms.row(room).click(R.id.btnManage); choose(item) }
    private fun title() = dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString()
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test fun listShowsNearbyAndOwnRoomsFavouritesLiveNearestWithRadiusFilterAndLiveDistances() {
        // The offsets are about 111 m, 333 m, 5.5 km, 5.5 km, 444 m and 111 m. "far" and "hidden"
        // (private) should be missing. "mine" is about 5.5 km off and still listed because the
        // user is its admin.
        room("near", 0.001); room("mid", 0.003); room("far", 0.05); room("mine", 0.05, "admin" to uid)
        room("live", 0.004, "webrtc" to mapOf("isActive" to true)); room("hidden", 0.001, "access" to "private")
        val rooms = openRoomsTab()
        // The live room comes first, then the others nearest first, with the user's own room last.
        assertEquals(listOf("live", "near", "mid", "mine"), rooms.names())
        rooms.row("mid").click(R.id.btnFavorite)
        // A favourite goes ahead even of the live room, and the favourite id is stored as a string
        // set in toa_prefs.
        assertEquals(listOf("mid", "live", "near", "mine"), rooms.names())
        assertEquals(setOf("mid"), app.getSharedPreferences("toa_prefs", Context.MODE_PRIVATE).getStringSet(RoomsFragment.PREF_FAVORITES, null))

        rooms.requireView().findViewById<Button>(R.id.btnFilterRadius).performClick(); type("200"); press(AlertDialog.BUTTON_POSITIVE)
        // With a 200 m radius, only near (about 111 m) is left of the nearby rooms; mine stays as
        // the user's own room.
        assertEquals(listOf("near", "mine"), rooms.names())
        assertEquals("Radius: 200m", rooms.requireView().findViewById<Button>(R.id.btnFilterRadius).text)
        // The user moves onto near's latitude, so its distance label drops to 0 m without the list
        // being rebuilt by hand.
        moveTo(-6.2 + 0.001)
        assertEquals("📍 0m away", rooms.row("near").findViewById<TextView>(R.id.tvDistance).text)
        // One location subscription however often the list renders, none once the tab is left
        room("near", 0.002); room("mid", 0.002)
        val updates = shadowOf(app.getSystemService(LocationManager::class.java))
        assertEquals(1, updates.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size)
        main.findViewById<BottomNavigationView>(R.id.bottom_navigation).selectedItemId = R.id.nav_home; idleMain()
        assertEquals(0, updates.getLocationUpdateListeners(LocationManager.PASSIVE_PROVIDER).size)
    }

    @Test fun joinWithCodeRequestsAPrivateRoomAndTheRequestIsCancelledFromItsRow() {
        // A private room owned by someone else is hidden from the list until the user asks to join
        // it.
        room("club", 0.001, "access" to "private", "admin" to "someone")
        val rooms = openRoomsTab()
        assertEquals(emptyList<String>(), rooms.names())
        rooms.requireView().findViewById<Button>(R.id.btnJoinWithCode).performClick(); type("club"); press(AlertDialog.BUTTON_POSITIVE)
        // The first press submits the code and the second confirms the join request in the dialog
        // that follows.
        press(AlertDialog.BUTTON_POSITIVE)  // "Request to join"
        assertEquals("pending", read("roomJoinRequests/club/$uid/status"))
        // After the request the room appears in the list, and its listen button shows the pending
        // state instead of starting audio.
        assertEquals("⏳ Request sent", rooms.row("club").findViewById<Button>(R.id.btnListen).text)
        rooms.row("club").click(R.id.btnListen); press(AlertDialog.BUTTON_NEGATIVE)  // "Cancel request"
        // The whole request node is deleted, not only its status.
        assertEquals(listOf(null, "Request cancelled"), listOf(read("roomJoinRequests/club/$uid"), toast()))
        assertEquals(emptyList<String>(), rooms.names())
    }

    @Test fun listenAfterSilentZoneWarningAndConsentShowsTheBarUntilStopOrTheRoomGoesOffAir() {
        // The room is about 111 m away, inside its 150 m silent zone, so listening first shows a
        // warning and then asks for consent.
        room("live", 0.001, "silentRadius" to 150, "webrtc" to mapOf("isActive" to true))
        val rooms = openRoomsTab()
        rooms.row("live").click(R.id.btnListen)
        press(AlertDialog.BUTTON_POSITIVE)  // "Listen anyway"
        press(AlertDialog.BUTTON_POSITIVE)  // "I Agree"
        // The listener entry is keyed by L_ followed by the user's uid.
        val listener = "prayerRooms/live/webrtc/listeners/L_$uid"
        assertEquals("waiting", read("$listener/status"))
        val bar = main.findViewById<View>(R.id.globalListeningBar)
        assertEquals(View.VISIBLE, bar.visibility)
        // Stop on the bar goes through AudioStreamService
        main.findViewById<View>(R.id.btnGlobalStopListen).performClick()
        // The last of the queued service intents is the stop request. Running it through
        // AudioStreamService's create, startCommand and destroy is what hides the bar and removes
        // the listener entry.
        val stop = generateSequence { shadowOf(app).nextStartedService }.last()
        Robolectric.buildService(AudioStreamService::class.java, stop).create().startCommand(0, 1).also { idleMain() }.destroy()
        assertEquals(listOf(View.GONE, null), listOf(bar.visibility, read(listener)))
        // Only one dialog is confirmed this time, against the two of the first start.
        rooms.row("live").click(R.id.btnListen); press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(View.VISIBLE, bar.visibility)
        // The broadcast going off air, with no user action, must hide the bar and remove this
        // listener.
        db.child("prayerRooms/live/webrtc/isActive").setValue(false); idleMain()
        assertEquals(View.GONE, bar.visibility)
        assertEquals(null, read(listener))
    }

    @Test fun listeningStopsOutOfRangeAndAFarRoomIsRefused() {
        room("live", 0.001, "broadcastRadius" to 200, "webrtc" to mapOf("isActive" to true))
        // Consent is stored in advance, so the first click starts listening without any dialog.
        app.getSharedPreferences("toa_prefs", Context.MODE_PRIVATE).edit().putBoolean("consent_given", true).apply()
        val rooms = openRoomsTab()
        rooms.row("live").click(R.id.btnListen)
        val bar = main.findViewById<View>(R.id.globalListeningBar)
        assertEquals(View.VISIBLE, bar.visibility)
        // Walking away: the next change of the rooms (here the broadcaster's heartbeat) stops it.
        moveTo(-6.2 - 0.002)
        // Moving alone does not stop playback. Range is checked again when the rooms data changes,
        // so a heartbeat write triggers it.
        db.child("prayerRooms/live/webrtc/broadcasterHeartbeat").setValue(1L); idleMain()
        assertEquals(listOf(View.GONE, null), listOf(bar.visibility, read("prayerRooms/live/webrtc/listeners")))
        rooms.row("live").click(R.id.btnListen)
        // The distance in the toast is measured from the user's latest fix, and the limit is the
        // room's broadcastRadius.
        assertEquals("📍 Too far — 332m away (limit: 200m)", toast())
    }

    @Test fun sharedRoomLinkOpensTheRoomFromMainTabActivity() {
        room("open", 0.001); room("club", 0.001, "access" to "members")
        val link = RoomsFragment.ROOM_LINK_BASE + "open"
        // Resolving the link's VIEW intent checks that the link is routed to MainTabActivity and
        // not to another activity.
        assertEquals(MainTabActivity::class.java.name, app.packageManager.resolveActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)), 0)!!.activityInfo.name)
        val shell = Robolectric.buildActivity(MainTabActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup()
        main = shell.get(); idleMain()
        val rooms = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as RoomsFragment
        // An open room's link shows its queue sheet under the tag "queueSheet" in RoomsFragment's
        // child fragment manager.
        assertTrue(rooms.childFragmentManager.findFragmentByTag("queueSheet") is QueueBottomSheet)
        // newIntent delivers a link to the running activity. A members-only room asks to join
        // first, and an id with no room in the database gives a toast.
        shell.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(RoomsFragment.ROOM_LINK_BASE + "club"))); idleMain()
        assertEquals("🔒 Join club?", title())
        shell.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(RoomsFragment.ROOM_LINK_BASE + "gone"))); idleMain()
        assertEquals("That room no longer exists", toast())
    }

    @Test fun enteringALiveRoomsZoneAutoplaysIt() {
        // A 2000 m nearby distance lists the room, which starts about 666 m away, beyond its
        // default 500 m radius.
        NearbySettings.set(app, 2000f)
        room("live", 0.006, "webrtc" to mapOf("isActive" to true))
        openRoomsTab()
        // The move brings the user to about 222 m from the room, inside its 500 m radius. Entering
        // that zone starts the service with ACTION_AUTO_START for the room.
        moveTo(-6.2 + 0.004)
        val started = generateSequence { shadowOf(app).nextStartedService }.toList()
        assertTrue(started.any { it.action == "com.example.toa.ACTION_AUTO_START" && it.getStringExtra("room_id") == "live" })
    }

    @Test fun manageEditsDetailsFromCurrentLocationAndTheMapPicker() {
        room("mine", 0.05, "admin" to uid)
        val rooms = openRoomsTab()
        manage(rooms, "✏️ Edit Room Details")
        val edit = dialog()
        edit.findViewById<Button>(R.id.btnUseCurrentLocation)!!.performClick(); idleMain()
        // The current fix is written with six decimals.
        assertEquals("-6.200000", edit.findViewById<EditText>(R.id.etLat)!!.text.toString())
        edit.findViewById<Button>(R.id.btnPickFromMap)!!.performClick(); idleMain()
        val map = dialog().views(WebView::class.java).single()
        val page = shadowOf(map).getJavascriptInterface("Android")
        // Calls a method of the page's JavaScript bridge by name through reflection, the way the
        // page's script would.
        fun call(name: String, vararg args: Any) = page.javaClass.methods.first { it.name == name }.apply { isAccessible = true }.invoke(page, *args)
        // These are the coordinates the map picker should return to the edit form.
        call("setCoords", -6.25, 106.9)
        // The page asks for the user's place; without permission the answer comes after the grant.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        call("requestLocation"); idleMain()
        // Without the permission nothing is sent back to the page yet; the request waits for the
        // permission result.
        assertEquals(null, shadowOf(map).lastEvaluatedJavascript)
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        main.onRequestPermissionsResult(shadowOf(main).lastRequestedPermission.requestCode,
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), intArrayOf(PackageManager.PERMISSION_GRANTED)); idleMain()
        // Once the permission is granted, the map is centred on the user's fix (-6.2, 106.8). This
        // only moves the map; the coordinates picked earlier stay in place.
        assertEquals("setCenter(-6.2,106.8);", shadowOf(map).lastEvaluatedJavascript)
        press(AlertDialog.BUTTON_POSITIVE)
        edit.findViewById<EditText>(R.id.etRoomName)!!.setText("Renamed")
        edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idleMain()
        // The saved latitude and longitude are the ones from setCoords, not the centred location.
        assertEquals(listOf("Renamed", -6.25, 106.9), listOf("name", "latitude", "longitude").map { read("prayerRooms/mine/$it") })
    }

    @Test fun manageSetsBroadcastAndQueuePoliciesAccessAndSilentZone() {
        room("mine", 0.001, "admin" to uid)
        val rooms = openRoomsTab()
        // "Open" with a typed radius is stored as the proximity policy with that radius. The
        // database returns whole numbers as Long, hence 40L.
        manage(rooms, "📡 Broadcast Policy"); choose("📡 Open"); type("40"); press(AlertDialog.BUTTON_POSITIVE)
        manage(rooms, "📋 Queue Policy"); choose("📍 Open"); type("80"); press(AlertDialog.BUTTON_POSITIVE)
        manage(rooms, "🔐 Access"); choose("🔒 Members only")
        // 500 equals the room's default broadcastRadius, and the silent zone must be strictly
        // smaller, so it is refused and 30 is tried next.
        manage(rooms, "🔇 Silent Zone"); type("500"); press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("The silent zone must be smaller than the broadcast radius (500 m)", toast())
        manage(rooms, "🔇 Silent Zone"); type("30"); press(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("proximity", 40L, "proximity", 80L, "members", 30L),
            listOf("broadcastPolicy", "broadcastStartRadius", "queuePolicy", "queueRadius", "access", "silentRadius").map { read("prayerRooms/mine/$it") })
        manage(rooms, "📡 Broadcast Policy"); choose("🔒 Admin only")
        manage(rooms, "📋 Queue Policy"); choose("🌐 Public")
        assertEquals(listOf("admin_only", "public"), listOf("broadcastPolicy", "queuePolicy").map { read("prayerRooms/mine/$it") })
    }

    @Test fun managePrayerTimesPreviewSaveAndFillTheQueueOnce() {
        // The device's zone and the room's longitude make it about 10:00 there, whatever the hour
        // here, so the room's noon comes two hours from now and some of today's prayers are ahead.
        val utcHours = System.currentTimeMillis() % 86_400_000L / 3.6e6
        // utcHours is how far the current UTC day has run, in hours. The offset is the whole hours
        // needed to make local time about 10:00, kept in -12..11. For example, utcHours 14.3 gives
        // round(-4.3) = -4, then floorMod(8, 24) - 12 = -4, so GMT-4. utcHours 23 gives -13, then
        // floorMod(-1, 24) - 12 = 11, so GMT+11.
        val offset = Math.floorMod(Math.round(10 - utcHours).toInt() + 12, 24) - 12
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone(if (offset < 0) "GMT$offset" else "GMT+$offset"))
        // Fifteen degrees of longitude per hour of offset puts the room's solar noon near 12:00 in
        // that zone. The default zone is restored even when the test fails, since it is
        // process-wide.
        try { fillTheQueueOnce(offset * 15.0) } finally { TimeZone.setDefault(zone) }
    }

    private fun fillTheQueueOnce(lng: Double) {
        // The room is written directly, without broadcastRadius, since only its position and admin
        // matter here.
        db.child("prayerRooms/mine").setValue(mapOf("name" to "mine", "admin" to uid, "latitude" to -6.2, "longitude" to lng))
        val rooms = openRoomsTab()
        // The menu label carries the current calculation method.
        manage(rooms, "🕐 Prayer Times: MWL")
        val form = dialog()
        // The spinner's last entry is the custom method, and choosing it is what brings up the
        // angle field.
        form.views(Spinner::class.java)[0].run { setSelection(adapter.count - 1) }; idleMain()  // Custom
        val preview = form.views(TextView::class.java).single { it.text.startsWith("Today at this room") }
        val before = preview.text.toString()
        form.views(EditText::class.java)[0].setText("19.5")
        // The neutral button refreshes the preview from the typed angle, and the form stays open.
        form.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); idleMain()
        assertTrue(form.isShowing && preview.text.toString() != before)
        form.views(CheckBox::class.java).single().isChecked = true
        form.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idleMain()
        assertEquals(listOf("CUSTOM", 19.5, true), listOf("prayerCalcMethod", "fajrAngle", "autoQueueFromPrayerTimes").map { read("prayerRooms/mine/$it") })
        // The dialog after saving offers to add the prayers still ahead today, and its button
        // names how many.
        val ahead = dialog().getButton(AlertDialog.BUTTON_POSITIVE).text.toString().removePrefix("Add ").toInt()
        // The tab is left before the queue is read: the prayers are added all the same.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The add is pressed and the tab left right away, so the queue is read only after the
        // fragment has gone. The write has to complete without it.
        main.selectTab(R.id.nav_home); main.supportFragmentManager.executePendingTransactions(); idleMain()
        main.selectTab(R.id.nav_rooms); idleMain()
        val queue = db.child("prayerRooms/mine/prayerQueue").get().result.children.map { PrayerQueue.fromSnapshot(it) }
        assertEquals(ahead, queue.size)
        // Every added entry is a pending prayer entry, added by this user and scheduled in the
        // future.
        assertTrue(queue.all { it.entryType == "prayer" && it.addedBy == uid && it.status == "pending" && it.scheduledTime > System.currentTimeMillis() })
        // A second fill finds them queued and adds none.
        manage(rooms, "🕐 Prayer Times: Custom"); dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idleMain(); press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("Queue already up to date for today", toast())
        assertEquals(ahead.toLong(), db.child("prayerRooms/mine/prayerQueue").get().result.childrenCount)
    }

    @Test fun manageSuspendsUntilTheEndOfThePickedDayAndLifts() {
        // "ended" is disabled with a disabledUntil of 1000 ms, long past, so it must show as not
        // suspended.
        room("mine", 0.001, "admin" to uid); room("ended", 0.002, "isDisabled" to true, "disabledUntil" to 1000L)
        val rooms = openRoomsTab()
        assertEquals("No Broadcast", rooms.row("ended").findViewById<Button>(R.id.btnListen).text)  // its end has passed
        manage(rooms, "🚫 Suspend Room")
        val suspend = dialog(); type("Renovation")
        suspend.views(Button::class.java).first { it.text.startsWith("📅") }.performClick()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).run { updateDate(2030, 0, 15); getButton(DatePickerDialog.BUTTON_POSITIVE).performClick() }
        suspend.getButton(AlertDialog.BUTTON_POSITIVE).performClick(); idleMain()
        // The suspension ends at 23:59:59 local time on the picked day. Both sides are divided to
        // whole seconds so milliseconds don't matter.
        val endOfDay = Calendar.getInstance().apply { set(2030, 0, 15, 23, 59, 59) }.timeInMillis / 1000
        assertEquals(listOf(true, endOfDay, "Renovation"), listOf(read("prayerRooms/mine/isDisabled"), (read("prayerRooms/mine/disabledUntil") as Long) / 1000, read("prayerRooms/mine/disabledReason")))
        assertEquals("🚫 Renovation", rooms.row("mine").findViewById<TextView>(R.id.tvSuspensionReason).text)
        manage(rooms, "🔓 Lift Suspension")
        assertEquals(false, read("prayerRooms/mine/isDisabled"))
    }

    @Test fun manageAnnouncesAndSharesItThenClears() {
        room("mine", 0.001, "admin" to uid)
        val rooms = openRoomsTab()
        manage(rooms, "📢 Set Announcement"); type("Iftar at 18:00"); press(AlertDialog.BUTTON_POSITIVE)
        press(AlertDialog.BUTTON_POSITIVE)  // "Share"
        // The shared text is the room name, the announcement and the room link, separated by blank
        // lines.
        assertEquals("📢 mine\n\nIftar at 18:00\n\n${RoomsFragment.ROOM_LINK_BASE}mine", shadowOf(main).nextStartedActivity.getStringExtra(Intent.EXTRA_TEXT))
        assertEquals("📢 Iftar at 18:00", rooms.row("mine").findViewById<TextView>(R.id.tvAnnouncement).text)
        manage(rooms, "📢 Edit Announcement"); press(AlertDialog.BUTTON_NEUTRAL)  // "Clear"
        // Clearing writes an empty string; it does not delete the field.
        assertEquals("", read("prayerRooms/mine/announcement"))
    }

    @Test fun manageApprovesDeclinesAndRemovesMembers() {
        room("mine", 0.001, "admin" to uid, "access" to "members", "members" to mapOf("m1" to true))
        db.child("roomJoinRequests/mine").setValue(mapOf("p1" to mapOf("name" to "Pat", "status" to "pending"), "p2" to mapOf("name" to "Quinn", "status" to "pending")))
        val rooms = openRoomsTab()
        // Each choice reopens the menu because the list dialog closes after one action. Pending
        // requests are marked ⏳ and members ✅.
        manage(rooms, "👥 Members & Requests"); choose("⏳ Pat"); press(AlertDialog.BUTTON_POSITIVE)  // "Approve"
        manage(rooms, "👥 Members & Requests"); choose("⏳ Quinn"); press(AlertDialog.BUTTON_NEGATIVE)  // "Decline"
        manage(rooms, "👥 Members & Requests"); choose("✅ m1"); press(AlertDialog.BUTTON_POSITIVE)  // "Remove"
        // Approving p1 added it to members, and removing m1 took it out, so p1 alone remains.
        assertEquals(mapOf("p1" to true), read("prayerRooms/mine/members"))
        assertEquals(listOf("approved", "declined"), listOf("p1", "p2").map { read("roomJoinRequests/mine/$it/status") })
    }

    @Test fun manageSharesTheRoomShowsItAsDisplayAndDeletesIt() {
        room("mine", 0.001, "admin" to uid)
        // Extra nodes outside the room are seeded so that deleting the room can be shown to remove
        // them too.
        db.updateChildren(mapOf("activeBroadcasts/mine/timestamp" to 1L, "roomJoinRequests/mine/p1/status" to "pending"))
        val rooms = openRoomsTab()
        manage(rooms, "🔗 Share Room")
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals("mine", clipboard.primaryClip!!.getItemAt(0).text)
        // The share goes through a chooser, so the text sits in the intent wrapped under
        // EXTRA_INTENT.
        val shared = shadowOf(main).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(shared.contains("${RoomsFragment.ROOM_LINK_BASE}mine\n"))
        manage(rooms, "🖥️ Show as Room Display")
        assertEquals(RoomDisplayActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        manage(rooms, "🗑️ Delete Room"); press(AlertDialog.BUTTON_POSITIVE)
        // Deleting clears the room, its active broadcast entry and its join requests.
        assertEquals(listOf(null, null, null), listOf("prayerRooms/mine", "activeBroadcasts/mine", "roomJoinRequests/mine").map { read(it) })
        assertEquals(emptyList<String>(), rooms.names())
    }

    @Test fun manageAdminsByQrUidClipboardAndRemoval() {
        // Each uid is one letter repeated 28 times, inside the 20–40 character range that
        // isPlausibleUid accepts.
        val (qrUid, typedUid, clipUid) = listOf("Q", "T", "C").map { it.repeat(28) }
        room("mine", 0.001, "admin" to uid, "admins" to mapOf("old0000000000000000000000000" to true))
        val rooms = openRoomsTab()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        manage(rooms, "👥 Manage Admins"); choose("📎 Copy My UID")
        assertEquals(uid, clipboard.primaryClip!!.getItemAt(0).text)
        // A scanned room link gets the room message; an account QR makes an admin after confirming.
        for (scanned in listOf(RoomsFragment.ROOM_LINK_BASE + "mine", QrCodes.accountPayload(qrUid, "Qadir"))) {
            manage(rooms, "👥 Manage Admins"); choose("📷 Scan QR")
            val scan = shadowOf(main).nextStartedActivityForResult
            shadowOf(main).receiveResult(scan.intent, Activity.RESULT_OK, Intent().putExtra(Intents.Scan.RESULT, scanned)); idleMain()
        }
        // The latest toast is still the one from the room-link scan.
        assertTrue(toast().startsWith("That's a room's QR"))
        press(AlertDialog.BUTTON_POSITIVE)  // "Make admin"
        manage(rooms, "👥 Manage Admins"); choose("➕ Add Admin by UID"); type("bob@example.com"); press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(toast().startsWith("That looks like an email address"))
        manage(rooms, "👥 Manage Admins"); choose("➕ Add Admin by UID"); type(typedUid); press(AlertDialog.BUTTON_POSITIVE)
        clipboard.setPrimaryClip(ClipData.newPlainText("uid", clipUid))
        manage(rooms, "👥 Manage Admins"); choose("📋 Add Admin from Clipboard")
        // The remove entry labels an admin by the first six characters of their uid.
        manage(rooms, "👥 Manage Admins"); choose("❌ Remove: old000")
        // The old admin is gone, and the three added ones are all present.
        assertEquals(mapOf(qrUid to true, typedUid to true, clipUid to true), read("prayerRooms/mine/admins"))
    }

    @Test fun plausibleUidIs20To40LettersOrDigitsAndAReasonNamesTheFault() {
        val rooms = RoomsFragment()
        // The cases are 19, 20, 40 and 41 letters, then 24 characters that contain hyphens. Only
        // the lengths 20 and 40 pass.
        assertEquals(listOf(false, true, true, false, false), listOf("a".repeat(19), "a".repeat(20), "a".repeat(40), "a".repeat(41), "a-".repeat(12)).map { rooms.isPlausibleUid(it) })
        val reasons = listOf("" to "No UID", "bob@example.com" to "That looks like an email", "abc-def" to "A UID contains only", "short" to "That doesn't look like")
        // Each rejection reason is compared by its opening words only, so the rest of the message
        // can change.
        assertEquals(reasons.map { it.second }, reasons.map { (uid, start) -> rooms.uidRejectReason(uid).take(start.length) })
    }
}
