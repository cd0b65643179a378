/*
 * Drives the Broadcast tab of MainTabActivity through its dialogs and map picker, then checks what
 * lands under prayerRooms. The top-level helpers here (setDeviceLocation, readDb, findView,
 * callPage) are reused by the other test files. Each test signs in a new admin, grants location
 * and audio permissions, places the device at -6.2, 106.8 and opens the Broadcast tab. Dialogs are
 * reached through ShadowDialog.getLatestDialog, so each step acts on whichever dialog opened last.
 * Map pages are checked through the last JavaScript they evaluated and through their bridge,
 * called by reflection.
 */
package com.example.toa

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.util.Locale

/**
 * Feeds one GPS fix to the shadow LocationManager of the test application; calling it again moves
 * the device.
 */
fun setDeviceLocation(lat: Double, lng: Double) = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager::class.java))
    .simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lng; time = 1L })

fun readDb(path: String): Any? {
    var value: Any? = null
    // The value is set only if the success listener has run by the time idleMain returns, so both
    // a missing path and an unanswered read give null.
    Firebase.database.reference.child(path).get().addOnSuccessListener { value = it.value }
    idleMain()
    return value
}

/**
 * Searches depth-first and pre-order: the view itself first, then each child in index order,
 * returning the first match; the result is null when nothing matches or v is not a group.
 */
fun <T : View> findView(v: View, type: Class<T>): T? = if (type.isInstance(v)) type.cast(v)
    else (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findView(g.getChildAt(it), type) } }

// Calls the page's Android bridge as the page's script would.
fun callPage(view: WebView, method: String, vararg args: Any): Any? {
    val bridge = shadowOf(view).getJavascriptInterface("Android")
    // Picks the first public method with that name, so overloads are not told apart; the arguments
    // must match that method's parameter types.
    return bridge.javaClass.methods.first { it.name == method }.invoke(bridge, *args)
}

@RunWith(RobolectricTestRunner::class)
class BroadcastFragmentTest {
    private val app = RuntimeEnvironment.getApplication()
    private val rooms = Firebase.database.reference.child("prayerRooms")
    private lateinit var tab: BroadcastFragment
    private lateinit var uid: String

    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun press(which: Int, d: Dialog = dialog()) {
        ((d as? AlertDialog)?.getButton(which) ?: (d as android.app.AlertDialog).getButton(which)).performClick()
        idleMain()
    }
    /**
     * Clicks the row at that position in the latest dialog's list, the way a list-style
     * AlertDialog chooses an item.
     */
    private fun choose(item: Int) { (dialog() as AlertDialog).listView.performItemClick(null, item, 0); idleMain() }
    private fun manage(): List<String> {
        // A long click on the room spinner opens the manage dialog, whose rows are returned as
        // text so tests can check labels by index.
        tab.requireView().findViewById<Spinner>(R.id.spinnerRoom).performLongClick(); idleMain()
        return (dialog() as AlertDialog).listView.adapter.let { a -> (0 until a.count).map { a.getItem(it).toString() } }
    }
    private fun fields(vararg path: String) = path.map { readDb("prayerRooms/$it") }

    @Before fun setUp() {
        resetWorkManager()
        Firebase.auth.createUserWithEmailAndPassword("admin@example.com", "secret1"); idleMain()
        uid = Firebase.auth.currentUser!!.uid
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.RECORD_AUDIO)
        setDeviceLocation(-6.2, 106.8)
        // activeBroadcastRoomId is static and would otherwise carry a broadcast over from an
        // earlier test.
        BroadcastFragment.activeBroadcastRoomId = ""
        val main = Robolectric.buildActivity(MainTabActivity::class.java).setup().get()
        main.selectTab(R.id.nav_broadcast); idleMain()
        tab = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as BroadcastFragment
    }

    @Test fun registerWithTheMapPickerThenEditWithTheCurrentLocation() {
        tab.requireView().findViewById<Button>(R.id.btnRegisterRoom).performClick()
        val register = dialog()
        register.findViewById<EditText>(R.id.etRoomName).setText("Hall")
        register.findViewById<Button>(R.id.btnPickFromMap).performClick()
        // The picker opens as a second dialog above the register dialog, so the latest dialog is
        // now the map, and register is kept for later.
        val map = findView(dialog().window!!.decorView, WebView::class.java)!!
        assertEquals("file:///android_asset/map.html", shadowOf(map).lastLoadedUrl)
        // Blank fields: the page is centred on the device, not on 0,0.
        shadowOf(map).webViewClient.onPageFinished(map, shadowOf(map).lastLoadedUrl); idleMain()
        assertEquals("setCenter(-6.2,106.8);", shadowOf(map).lastEvaluatedJavascript)
        register.findViewById<EditText>(R.id.etRadius).setText("300"); idleMain()
        // Typing in the radius field pushes the new radius to the page at once, written as a
        // Double.
        assertEquals("setRadius(300.0);", shadowOf(map).lastEvaluatedJavascript)
        // With no cached fix the page takes a fresh one.
        PageFinishedLocationCallback(tab, map).invoke(null); idleMain()
        assertEquals("setCenter(-6.2,106.8);", shadowOf(map).lastEvaluatedJavascript)
        // A tap on the map, on a device whose locale writes a decimal comma.
        val default = Locale.getDefault()
        Locale.setDefault(Locale.GERMANY)
        // The page's setCoords runs under a German default locale; the stored -6.21 and 106.81
        // below show the coordinates survive a decimal-comma locale, and the finally block
        // restores the locale for later tests.
        try { callPage(map, "setCoords", -6.21, 106.81) } finally { Locale.setDefault(default) }
        // The first press confirms the map dialog; the second confirms the register dialog kept in
        // register.
        press(BUTTON_POSITIVE)
        press(BUTTON_POSITIVE, register)
        val id = tab.roomIds.single()
        // Integral numbers come back from the database as Long, hence 300L. The start radius of 10
        // and the admin_only policy are what registration writes when the dialog sets neither, and
        // admin is the signed-in uid.
        assertEquals(listOf("Hall", -6.21, 106.81, 300L, 10L, "admin_only", uid), fields("$id/name", "$id/latitude",
            "$id/longitude", "$id/broadcastRadius", "$id/broadcastStartRadius", "$id/broadcastPolicy", "$id/admin"))

        // Edit: a new name and the device's position.
        manage(); choose(0)
        dialog().findViewById<EditText>(R.id.etRoomName).setText("Main hall")
        dialog().findViewById<Button>(R.id.btnUseCurrentLocation).performClick(); idleMain()
        press(BUTTON_POSITIVE)
        // broadcastRadius stays at 300 because the edit changes only the name and the position.
        assertEquals(listOf("Main hall", -6.2, 106.8, 300L), fields("$id/name", "$id/latitude", "$id/longitude", "$id/broadcastRadius"))
    }

    @Test fun policyKeepsTheStartRadiusAndTheStartMeasuresFromTheDevice() {
        rooms.child("r1").setValue(mapOf("name" to "Hall", "admin" to uid, "latitude" to -6.21, "longitude" to 106.8,
            "broadcastRadius" to 500, "broadcastStartRadius" to 20, "broadcastPolicy" to "public")); idleMain()
        // Row 1 of the manage dialog is the policy label, built from broadcastPolicy.
        assertEquals("📡 Broadcast Policy: Public", manage()[1])
        // The first choice opens the policy list; the second picks that list's entry at index 1,
        // which then asks for a radius.
        choose(1); choose(1)
        // The radius asked for is the start radius, and only it is written.
        val input = findView(dialog().window!!.decorView, EditText::class.java)!!
        // The prompt is filled from broadcastStartRadius (20), not from broadcastRadius (500).
        assertEquals("20", input.text.toString())
        input.setText("50"); press(BUTTON_POSITIVE)
        // The policy becomes proximity and the start radius 50, while broadcastRadius keeps 500.
        assertEquals(listOf("proximity", 50L, 500L), fields("r1/broadcastPolicy", "r1/broadcastStartRadius", "r1/broadcastRadius"))
        assertEquals("📡 Broadcast Policy: Open (50m)", manage()[1])
        // Closes the manage dialog that manage() above reopened.
        press(BUTTON_NEGATIVE)
        // The device is about 1.1 km from the room.
        tab.requireView().findViewById<Button>(R.id.btnBroadcast).performClick(); idleMain()
        // Against the 50 m start radius the start is refused, so no room is marked active.
        assertEquals("Must be within 50m to start broadcast", tab.requireView().findViewById<TextView>(R.id.tvBroadcastStatus).text.toString())
        assertEquals("", BroadcastFragment.activeBroadcastRoomId)
    }

    @Test fun aTabMadeAgainDuringABroadcastTimesItFromItsStart() {
        rooms.child("r1").setValue(mapOf("name" to "Hall", "admin" to uid, "latitude" to -6.2, "longitude" to 106.8)); idleMain()
        // The room lies at the device's own position, so the broadcast starts.
        tab.requireView().findViewById<Button>(R.id.btnBroadcast).performClick(); idleMain()
        // A new instance, as the fragment manager makes when it restores the tab.
        val again = BroadcastFragment()
        tab.parentFragmentManager.beginTransaction().replace(R.id.fragment_container, again).commitNow(); idleMain()
        // The new instance must show the running broadcast's timer, which reads 00:00 because no
        // time has passed since the start.
        assertEquals("00:00", again.requireView().findViewById<TextView>(R.id.tvBroadcastTimer).text.toString())
    }

    @Test fun deleteOneRoomThenClearAll() {
        for (id in listOf("r1", "r2", "r3")) rooms.child(id).setValue(mapOf("name" to id, "admin" to uid))
        idleMain()
        // r1 is the first room and so the spinner's selection; row 2 of the manage dialog deletes
        // it once confirmed.
        manage(); choose(2); press(BUTTON_POSITIVE)
        assertNull(readDb("prayerRooms/r1"))
        assertEquals(listOf("r2", "r3"), tab.roomIds)
        // A long click on the status line asks to clear all rooms; confirming removes the whole
        // prayerRooms node.
        tab.requireView().findViewById<TextView>(R.id.tvBroadcastStatus).performLongClick()
        press(BUTTON_POSITIVE)
        assertNull(readDb("prayerRooms"))
        assertEquals(emptyList<String>(), tab.roomIds)
    }

    @Test fun theRoomsTabPickerCentresOnTheFieldsOrTheDevice() {
        val main = tab.requireActivity() as MainTabActivity
        main.selectTab(R.id.nav_rooms); idleMain()
        val roomsTab = main.supportFragmentManager.findFragmentById(R.id.fragment_container) as RoomsFragment
        // A standalone WebView is added to the content view, and the client is driven directly
        // rather than through a loaded page.
        val map = WebView(main).also { main.findViewById<ViewGroup>(android.R.id.content).addView(it) }
        val (lat, lng) = EditText(main).apply { setText("-6.3") } to EditText(main).apply { setText("106.9") }
        // The client takes the latitude, longitude and radius fields, whose text it uses when the
        // page finishes.
        val client = MapPickerWebViewClient(lat, lng, roomsTab, EditText(main).apply { setText("250") })
        idleMain(); client.onPageFinished(map, "file:///android_asset/map.html")
        // Exactly one main-looper task runs here: the centre is set first, and the radius arrives
        // only after the next idle.
        shadowOf(android.os.Looper.getMainLooper()).runOneTask()
        assertEquals("setCenter(-6.3,106.9);", shadowOf(map).lastEvaluatedJavascript)
        idleMain()
        assertEquals("setRadius(250.0);", shadowOf(map).lastEvaluatedJavascript)
        // Blank fields centre on the device; the page's "My location" with no cached fix takes a fresh one.
        lat.setText(""); client.onPageFinished(map, "file:///android_asset/map.html"); idleMain()
        assertEquals("setCenter(-6.2,106.8);", shadowOf(map).lastEvaluatedJavascript)
        setDeviceLocation(-6.25, 106.85)
        // Invoked with null the handler has no cached fix, so it reads the device's new position,
        // -6.25, 106.85.
        MapPickerLocationHandler(map, roomsTab).invoke(null); idleMain()
        assertEquals("setCenter(-6.25,106.85);", shadowOf(map).lastEvaluatedJavascript)
    }
}
