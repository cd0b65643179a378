package com.example.toa

import android.location.Location
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

class RoomsFragment : Fragment() {

    private lateinit var recyclerRooms: RecyclerView
    private lateinit var emptyState: LinearLayout
    private lateinit var tvRoomCount: TextView
    private lateinit var adapter: RoomAdapter
    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference

    private val rooms = ArrayList<PrayerRoom>()
    private var activeListenRoomId: String = ""
    private var lastAutoListenRoomId: String = ""
    private var userFilterRadius = 0f

    /** roomId -> request status ("pending" | "declined"); only rooms I'm NOT a member of */
    private val myJoinRequests = mutableMapOf<String, String>()

    /** The snapshot we last rendered, kept so the dialogs can re-render after a
     *  request is sent or cancelled without waiting for the next Firebase event. */
    private var lastRoomsSnapshot: DataSnapshot? = null

    private var joinRequestsFetchedAt = 0L

    private fun renderRooms(snapshot: DataSnapshot) {
        if (!isAdded) return  // guard against late callbacks after fragment detach

        val myUid = Firebase.auth.currentUser?.uid ?: ""

        //read the user's saved Radius every time we render
        userFilterRadius = NearbySettings.get(requireContext())
        val prefs = view?.findViewById<Button>(R.id.btnFilterRadius)
        prefs?.text = "Radius: ${userFilterRadius.toInt()}m"

        rooms.clear()
        for (roomSnap in snapshot.children) {
            val room = PrayerRoom.fromSnapshot(roomSnap)

            if (!room.isVisibleTo(myUid) && !myJoinRequests.containsKey(room.id)) continue

            //distance filter
            val loc = getCurrentLocation()
            var inRange = true
            if (loc != null) {
                val results = FloatArray(1)
                Location.distanceBetween(loc.latitude, loc.longitude,
                    room.latitude, room.longitude, results)
                room.distanceMeters = results[0]
                //admins stay visible no matter how far
                inRange = room.isAdminUid(myUid) || results[0] <= userFilterRadius
            }

            if (inRange) rooms.add(room)
        }

        sortRooms()
        adapter.notifyDataSetChanged()

        tvRoomCount.text = "${rooms.size} room${if (rooms.size != 1) "s" else ""}"
        emptyState.visibility = if (rooms.isEmpty()) View.VISIBLE else View.GONE
        recyclerRooms.visibility = if (rooms.isEmpty()) View.GONE else View.VISIBLE

        /*  PENDING OPEN - open this room from a link.
        For rooms not yet in the list, fetch this one room directly. */
        pendingOpenRoomId?.let { pendingId ->
            pendingOpenRoomId = null
            val cached = rooms.find { it.id == pendingId }
            if (cached != null) {
                openRoomFromLink(cached, myUid)
            } else {
                database.child("prayerRooms/$pendingId").get()
                    .addOnSuccessListener { snap ->
                        if (!isAdded) return@addOnSuccessListener
                        if (!snap.exists()) {
                            Toast.makeText(requireContext(),
                                "That room no longer exists", Toast.LENGTH_LONG).show()
                            return@addOnSuccessListener
                        }
                        val fetched = PrayerRoom.fromSnapshot(snap)
                        //distance is only known relative to us, so compute it the same way
                        // we do for the list
                        val loc = getCurrentLocation()
                        if (loc != null) {
                            val results = FloatArray(1)
                            Location.distanceBetween(loc.latitude, loc.longitude,
                                fetched.latitude, fetched.longitude, results)
                            fetched.distanceMeters = results[0]
                        }
                        openRoomFromLink(fetched, myUid)
                    }
                    .addOnFailureListener { e ->
                        if (isAdded) Toast.makeText(requireContext(),
                            "Could not open that room: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
        }

        /*  PENDING LISTEN - start listening to a requested room, but only once we're sure
         the room is in our list.
         */
        pendingListenRoomId?.let { roomId ->
            pendingListenRoomId = null
            val room = rooms.find { it.id == roomId }
            when {
                room == null ->
                    //not in our list = you're outside the Radius, so say so rather than do nothing.
                    Toast.makeText(requireContext(),
                        "That room is outside your Radius — widen it to listen",
                        Toast.LENGTH_LONG).show()
                !room.isActive || !room.canReceive(myUid) -> {
                    // Not broadcasting, or not allowed to receive - nothing to do.
                    Toast.makeText(requireContext(),
                        "\"${room.name}\" isn't broadcasting now",
                        Toast.LENGTH_SHORT).show()
                }
                else -> maybeStartListening(room)
            }
        }

        //auto-stop when the room is gone, access is lost, the broadcast ended or we're out of range
        if (activeListenRoomId.isNotEmpty()) {
            val activeRoom = rooms.find { it.id == activeListenRoomId }
            when {
                activeRoom == null ->
                    stopListening()
                !activeRoom.canReceive(myUid) -> {
                    Log.d("RoomsFragment", "No longer a member of ${activeRoom.id}, stopping listener")
                    lastAutoListenRoomId = ""  //allow re-join
                    stopListening()
                }
                !activeRoom.isActive -> {
                    Log.d("RoomsFragment", "Broadcast ended, stopping listener")
                    lastAutoListenRoomId = ""
                    stopListening()
                }
                activeRoom.distanceMeters > activeRoom.broadcastRadius -> {
                    Log.d("RoomsFragment", "Out of range, stopping")
                    lastAutoListenRoomId = ""
                    stopListening()
                }
            }
        }

        //REGISTER GEOFENCES
        setupGeofences()
    }


    /**
     * my join-request status for every room I'm not a member of, for the list.
     * Each request sits under its own room - /roomJoinRequests/{roomId}/{myUid}/status - so
     * one read per room is unavoidable. We only read rooms we haven't already been let into.
     */
    private fun refreshJoinRequests(roomsSnapshot: DataSnapshot, force: Boolean = false) {
        val myUid = Firebase.auth.currentUser?.uid ?: return
        val now = System.currentTimeMillis()
        //TTL gate: skip the refresh if we fetched recently and aren't forcing
        if (!force && now - joinRequestsFetchedAt < 15_000L) return
        joinRequestsFetchedAt = now

        val gated = roomsSnapshot.children.filter {
            val access = RoomAccess.accessOf(it)
            RoomAccess.isGated(access) && !RoomAccess.isMember(it, myUid)
        }
        val gatedIds = gated.mapNotNull { it.key }

        if (gatedIds.isEmpty()) {
            if (myJoinRequests.isNotEmpty()) {
                myJoinRequests.clear()
                renderRooms(roomsSnapshot)
            }
            return
        }

        val pending = mutableMapOf<String, String>()
        var left = gatedIds.size
        for (id in gatedIds) {
            database.child("roomJoinRequests/$id/$myUid/status").get()
                .addOnSuccessListener { status ->
                    (status.getValue(String::class.java))?.let { pending[id] = it }
                }
                .addOnCompleteListener {
                    left--
                    if (left == 0 && isAdded && pending != myJoinRequests) {
                        myJoinRequests.clear()
                        myJoinRequests.putAll(pending)
                        lastRoomsSnapshot?.let { renderRooms(it) }
                    }
                }
        }
    }

    /**
     * Open a room from a link: open rooms and members get the queue sheet,
     * anyone else is asked to request to join.*/
    private fun openRoomFromLink(room: PrayerRoom, myUid: String) {
        if (!room.isGated || room.isMemberUid(myUid)) {
            showQueueSheet(room)   // open for everyone, or you're a member
        } else {
            onRequestJoin(room)    // gated and not yours yet
        }
    }

    private fun onRequestJoin(room: PrayerRoom) {
        val ctx = requireContext()
        val status = myJoinRequests[room.id]

        if (status == "pending") {
            AlertDialog.Builder(ctx)
                .setTitle("⏳ Request pending")
                .setMessage("You asked to join \"${room.name}\". One of its admins needs to approve it before you receive its broadcasts.")
                .setPositiveButton("OK", null)
                .setNegativeButton("Cancel request") { _, _ ->
                    RoomAccess.cancelRequest(room.id) { ok, err ->
                        if (!isAdded) return@cancelRequest
                        if (ok) {
                            myJoinRequests.remove(room.id)
                            lastRoomsSnapshot?.let { renderRooms(it) }
                        } else {
                            Toast.makeText(requireContext(),
                                "Could not cancel the request: $err", Toast.LENGTH_LONG).show()
                        }
                    }
                }
                .show()
            return
        }

        val what = if (room.access == "private") "a private room" else "a members-only room"
        val note = if (status == "declined") "\n\nYour previous request was declined. You can ask again." else ""

        AlertDialog.Builder(ctx)
            .setTitle("🔒 Join ${room.name}?")
            .setMessage("\"${room.name}\" is $what: only approved members hear its broadcasts and see its queue.\n\nThe admins will see your request as \"${RoomAccess.displayName(ctx)}\".$note")
            .setPositiveButton("Request to join") { _, _ ->
                sendJoinRequest(room.id, room.name)
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun sendJoinRequest(roomId: String, roomName: String) {
        val ctx = context ?: return
        RoomAccess.requestToJoin(ctx, roomId) { ok, err ->
            if (!isAdded) return@requestToJoin
            if (ok) {
                myJoinRequests[roomId] = "pending"
                lastRoomsSnapshot?.let { renderRooms(it) }
                Toast.makeText(requireContext(),
                    "⏳ Request sent to the admins of \"$roomName\"", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(requireContext(),
                    "Could not send the request: $err", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun showJoinWithCodeDialog() {
        val ctx = requireContext()
        val input = EditText(ctx).apply {
            hint = "Room code"
            setSingleLine()
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }
        val lp = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply { setMargins(48, 32, 48, 32) }
        val container = FrameLayout(ctx).apply { addView(input, lp) }

        AlertDialog.Builder(ctx)
            .setTitle("🔑 Join with room code")
            .setMessage("Private rooms don't appear in the list. Ask the room's admin for its code — they approve your request.")
            .setView(container)
            .setPositiveButton("Find room") { _, _ ->
                lookUpRoomCode(input.text.toString().trim())
            }
            .setNegativeButton("Cancel", null)
            .show()
    }
}
