package com.example.toa

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Full-screen display of one prayer room (a device paired to a room): its name, whether it is
 * live, and the next entries of its queue, kept live from prayerRooms/<id>. The room is
 * remembered, so BootReceiver reopens the display after a reboot.
 */
class RoomDisplayActivity : AppCompatActivity() {

    companion object {
        // Settings' file: the room display is one of this device's settings.
        private const val PREFS = "toa_settings"
        private const val KEY_DISPLAY_ROOM_ID = "display_room_id"
        /** How many upcoming queue entries the display lists. */
        private const val NEXT_ENTRIES = 5

        fun start(ctx: Context, roomId: String) {
            ctx.startActivity(Intent(ctx, RoomDisplayActivity::class.java).putExtra("room_id", roomId))
        }

        /** The room this device displays, or null when it is not paired to one. */
        fun savedRoomId(ctx: Context): String? =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString(KEY_DISPLAY_ROOM_ID, null)
    }

    private lateinit var roomId: String
    private var roomListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A wall display: no status bar, and the screen stays on.
        @Suppress("DEPRECATION")
        window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN or WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_room_display)

        val id = intent.getStringExtra("room_id")
        if (id.isNullOrEmpty()) { finish(); return }
        roomId = id
        // Saved here rather than in start(), so a display reopened at boot stays paired too.
        getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY_DISPLAY_ROOM_ID, roomId).apply()

        val tvRoomName = findViewById<TextView>(R.id.tvRoomName)
        val tvLiveStatus = findViewById<TextView>(R.id.tvLiveStatus)
        val tvNextEntries = findViewById<TextView>(R.id.tvNextEntries)
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val room = PrayerRoom.fromSnapshot(snapshot)
                tvRoomName.text = room.name
                tvLiveStatus.text = if (room.isActive) "🔴 LIVE" else "Off air"
                // Recurring entries show their next occurrence; done and past ones are left out.
                val now = System.currentTimeMillis()
                val next = snapshot.child("prayerQueue").children
                    .map { PrayerQueue.fromSnapshot(it).getEffectiveEntry(now) }
                    .filter { it.status != "done" && maxOf(it.scheduledTime, it.endTime) >= now }
                    .sortedBy { it.scheduledTime }
                    .take(NEXT_ENTRIES)
                tvNextEntries.text = if (next.isEmpty()) "No upcoming entries"
                else next.joinToString("\n") { e ->
                    val who = e.displaySpeaker()
                    "${e.displayTimeRange()}  ${e.typeIcon()} ${e.displayTitle()}" + if (who.isEmpty()) "" else " · $who"
                }
            }
            override fun onCancelled(error: DatabaseError) {
                Log.e("RoomDisplayActivity", "room display cancelled: ${error.message}")
            }
        }
        roomListener = listener
        Firebase.database.reference.child("prayerRooms/$roomId").addValueEventListener(listener)
    }

    override fun onDestroy() {
        roomListener?.let { Firebase.database.reference.child("prayerRooms/$roomId").removeEventListener(it) }
        // Leaving the display unpairs the device; a reboot doesn't finish it, so the room stays saved.
        if (isFinishing && roomListener != null) {
            getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().remove(KEY_DISPLAY_ROOM_ID).apply()
        }
        super.onDestroy()
    }
}
