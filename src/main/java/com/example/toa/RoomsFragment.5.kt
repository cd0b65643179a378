package com.example.toa

import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.ktx.Firebase

class RoomsFragment : Fragment() {

    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference

    private fun fillQueueFromPrayerTimes(room: PrayerRoom, params: PrayerTimeCalculator.Params) {
        val times = PrayerTimeCalculator.compute(
            room.latitude, room.longitude, java.util.Calendar.getInstance(),
            java.util.TimeZone.getDefault(), params,
        )
        // With no signed-in user there is nobody to own the entries, so nothing is queued.
        val uid = Firebase.auth.currentUser?.uid ?: return
        val queueRef = database.child("prayerRooms/${room.id}/prayerQueue")
        // Reads the queue once, then adds only the prayers not already queued. Nothing is written
        // if the read fails.
        queueRef.get().addOnSuccessListener { snap ->
            val occupied = mutableSetOf<Int>()
            for (child in snap.children) {
                // Entries without a position are skipped and do not reserve a slot.
                val pos = child.child("position").getValue(Int::class.java) ?: continue
                occupied.add(pos)
            }
            // New entries take the lowest free positions. With 1, 2 and 4 occupied, the next two
            // added get 3 and 5.
            var nextPos = 1
            val batchAdds = mutableMapOf<String, Any>()
            for (slot in PrayerTimeCalculator.Prayer.entries) {
                // A prayer with no computed time is not queued.
                val t = times[slot]?.timeInMillis ?: continue
                val existing = mutableSetOf<String>()
                // The prayer counts as queued if any entry has the same prayerName, whoever added
                // it.
                for (child in snap.children) {
                    val prayerName = child.child("prayerName").getValue(String::class.java) ?: continue
                    if (prayerName == slot.displayName) { existing.add(prayerName); break }
                }
                if (existing.isEmpty()) {
                    while (occupied.contains(nextPos)) nextPos++
                    val key = queueRef.push().key ?: continue
                    batchAdds["$key/uid"] = uid
                    batchAdds["$key/prayerName"] = slot.displayName
                    batchAdds["$key/requestedTime"] = t
                    batchAdds["$key/position"] = nextPos
                    batchAdds["$key/status"] = "waiting"
                    occupied.add(nextPos)
                    nextPos++
                }
            }
            // All new entries go out as one multi-path update, so either every field lands or none
            // does.
            if (batchAdds.isNotEmpty()) {
                queueRef.updateChildren(batchAdds)
            }
        }
    }

    private fun showManageDialog(room: PrayerRoom) {
        val soundPolicyLabel = if (room.broadcastPolicy == "proximity")
            "Open (start ${room.broadcastStartRadius}m)" else "Admin only"
        val queuePolicyLabel = when (room.queuePolicy) {
            "proximity" -> "Open within ${room.effectiveQueueRadius()}m"
            "public" -> "Public"; else -> "Admin only"
        }
        val prayerTimesLabel = "🕐 Prayer Times: ${prayerMethodLabel(room)}"
        val hasActiveAnnouncement = room.activeAnnouncement() != null
        val announcementLabel = if (hasActiveAnnouncement) "📢 Edit Announcement" else "📢 Set Announcement"
        val suspendLabel = if (room.isCurrentlyDisabled) "🔓 Lift Suspension" else "🚫 Suspend Room"
        val curUid = Firebase.auth.currentUser?.uid ?: ""

        val isPrimaryAdmin = curUid == room.admin
        val options = mutableListOf(
            "✏️ Edit Room Details",
            "📡 Broadcast Policy: $soundPolicyLabel",
            "📋 Queue Policy: $queuePolicyLabel",
            prayerTimesLabel,
            suspendLabel,
            announcementLabel,
        )
        val accessLabel = "🔐 Access: ${RoomAccess.label(room.access)}"
        val silentLabel = "🔇 Silent Zone: ${if (room.silentRadius > 0) "${room.silentRadius}m" else "Off"}"
        // Access and the silent zone are offered only to the primary admin (room.admin), not to
        // other admins.
        if (isPrimaryAdmin) {
            options.add(accessLabel)
            options.add(silentLabel)
        }
        options.add("👥 Members & Requests")
        options.add("🔗 Share Room")
        options.add("🖥️ Show as Room Display")
        // Admin management and deletion are likewise limited to the primary admin.
        if (isPrimaryAdmin) {
            options.add("👥 Manage Admins")
            options.add("🗑️ Delete Room")
        }

        AlertDialog.Builder(requireContext())
            .setTitle("⚙️ Manage: ${room.name}")
            .setItems(options.toTypedArray()) { _, which ->
                when (options[which]) {
                    "✏️ Edit Room Details" -> showEditDialog(room)
                    "📡 Broadcast Policy: $soundPolicyLabel" -> showPolicyDialog(room)
                    "📋 Queue Policy: $queuePolicyLabel" -> showQueuePolicyDialog(room)
                    prayerTimesLabel -> showPrayerTimesDialog(room)
                    suspendLabel -> showSuspendDialog(room)
                    announcementLabel -> showAnnouncementDialog(room)
                    accessLabel -> showAccessDialog(room)
                    silentLabel -> showSilentZoneDialog(room)
                    "👥 Members & Requests" -> showMembersDialog(room)
                    "🔗 Share Room" -> shareRoom(room)
                    "🖥️ Show as Room Display" -> RoomDisplayActivity.start(requireContext(), room.id)
                    "👥 Manage Admins" -> showManageAdminsDialog(room)
                    "🗑️ Delete Room" -> deleteRoom(room)
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    // --- Access, membership and approval -----------------------------------

    private fun shortUid(uid: String): String =
        if (uid.length <= 12) uid else uid.take(6) + "..." + uid.takeLast(4)

    /**
     * The room's own quiet radius: phones this close to the room never play
     * its broadcast automatically; they get a quiet notification instead.
     */
    private fun showSilentZoneDialog(room: PrayerRoom) {
        val ctx = requireContext()
        val input = android.widget.EditText(ctx).apply {
            hint = "Metres, e.g. 30 (0 = off)"
            inputType = android.text.InputType.TYPE_CLASS_NUMBER
            setText(room.silentRadius.toString())
            minimumHeight = 48
            setPadding(10, 10, 10, 10); textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }
        val container = android.widget.FrameLayout(ctx).apply {
            addView(input, android.widget.FrameLayout.LayoutParams(
                android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
                android.widget.FrameLayout.LayoutParams.WRAP_CONTENT,
            ).apply { setMargins(48, 32, 48, 32) })
        }
        AlertDialog.Builder(ctx)
            .setTitle("🔇 Silent Zone: ${room.name}")
            .setMessage(
                "Phones within this distance of the room never play its broadcast " +
                    "automatically — people inside already hear the adzan, and many " +
                    "phones replaying it cause echo and feedback. They get a quiet " +
                    "notification instead and can still choose to listen.\n\n" +
                    "Cover the building itself, e.g. 20–50 m. It must stay below " +
                    "the broadcast radius (${room.broadcastRadius} m). 0 turns it off."
            )
            .setView(container)
            .setPositiveButton("Save") { _, _ ->
                val metres = input.text.toString().trim().toIntOrNull()
                // Accepts only whole metres from 0 up to one below the broadcast radius. With a
                // 100 m broadcast radius, 0 to 99 are allowed. Blank or non-numeric input gives
                // null and is rejected.
                when {
                    metres == null || metres < 0 -> Toast.makeText(
                        ctx, "Enter a distance in metres (0 = off)", Toast.LENGTH_LONG,
                    ).show()
                    // An equal value is rejected too, because the silent zone must be strictly
                    // smaller than the broadcast radius.
                    metres >= room.broadcastRadius -> Toast.makeText(
                        ctx,
                        "The silent zone must be smaller than the broadcast radius (${room.broadcastRadius} m)",
                        Toast.LENGTH_LONG,
                    ).show()
                    else -> database.child("prayerRooms/${room.id}/silentRadius").setValue(metres)
                        .addOnSuccessListener {
                            Toast.makeText(
                                ctx,
                                if (metres == 0) "Silent zone switched off"
                                else "Silent zone set to ${metres}m",
                                Toast.LENGTH_SHORT,
                            ).show()
                        }
                        .addOnFailureListener {
                            Toast.makeText(ctx, "Could not save: ${it.message}", Toast.LENGTH_LONG).show()
                        }
                }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** Open, members-only, or private. */
    private fun showAccessDialog(room: PrayerRoom) {
        val choices = arrayOf("public", "members", "private")
        val labels = arrayOf(
            "🌐 Public — anyone in range hears broadcasts",
            "🔒 Members only — listed; people ask to join and an admin approves",
            "🙈 Private — hidden; found with the room code, admin approves. Test here without disturbing anyone",
        )
        AlertDialog.Builder(requireContext())
            .setTitle("🔐 Who receives \"${room.name}\"")
            .setSingleChoiceItems(labels, choices.indexOf(room.access).coerceAtLeast(0)) { dialog, which ->
                dialog.dismiss()
                val chosen = choices[which]
                // Picking the current choice writes nothing.
                if (chosen == room.access) return@setSingleChoiceItems
                // Reads the context once so the result toasts can still use it after the dialog is
                // gone. If the fragment is already detached, nothing is written.
                val ctx = context ?: return@setSingleChoiceItems
                database.child("prayerRooms/${room.id}/access").setValue(chosen)
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "Access set to ${RoomAccess.label(chosen)}", Toast.LENGTH_LONG).show()
                    }
                    .addOnFailureListener {
                        Toast.makeText(ctx, "Could not change access: ${it.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null).show()
    }

    /** Browse members and resolve join requests. */
    private fun showMembersDialog(room: PrayerRoom) {
        database.child("roomJoinRequests/${room.id}").get()
            .addOnSuccessListener { snap -> if (isAdded) showMembersList(room, snap) }
            // On a failed read, tell the admin, then show the list without requests.
            .addOnFailureListener {
                if (isAdded) {
                    Toast.makeText(requireContext(),
                        "Could not load join requests: ${it.message}", Toast.LENGTH_LONG).show()
                    // A null snapshot means there are no pending rows and no request names, so
                    // members are labelled by shortened uid.
                    showMembersList(room, null)
                }
            }
    }

    /**
     * Build the members list: pending join requests first, then the room's
     * non-admin members sorted by display name.
     */
    private fun showMembersList(room: PrayerRoom, requestsSnap: DataSnapshot?) {
        val uids = mutableListOf<String>()
        val names = mutableMapOf<String, String>()
        val pendingUids = mutableListOf<String>()
        requestsSnap?.children?.forEach { req ->
            val uid = req.key ?: return@forEach
            req.child("name").getValue(String::class.java)?.let { names[uid] = it }
            // A request from someone already marked as a member is not listed as pending, whatever
            // its status says.
            if (req.child("status").getValue(String::class.java) == "pending" &&
                room.members[uid] != true
            ) {
                pendingUids.add(uid)
            }
        }
        // Members are the `members` entries set to true, admins excluded.
        uids += room.members.filter { it.value }.keys.filter { !room.isAdminUid(it) }
            .sortedBy { names[it] ?: shortUid(it) }

        val labels = mutableListOf<String>()
        // Labels and actions are parallel lists, and the tapped index selects from both. Every
        // label therefore needs an action, including no-op ones for the informational rows.
        val actions = mutableListOf<() -> Unit>()
        if (!room.isGated) {
            // This row is informational only. The title counts exclude it.
            labels += "ℹ️ Room is public — membership applies once Access is Members only or Private"
            actions += {}
        }
        pendingUids.forEach { uid ->
            labels += "⏳ ${names[uid] ?: shortUid(uid)} — tap to approve or decline"
            actions += { reviewJoinRequest(room, uid, names[uid] ?: shortUid(uid)) }
        }
        uids.forEach { uid ->
            labels += "✅ ${names[uid] ?: shortUid(uid)}"
            actions += { confirmRemoveMember(room, uid, names[uid] ?: shortUid(uid)) }
        }
        if (pendingUids.isEmpty() && uids.isEmpty()) {
            // This appears only when both lists are empty, and it also does nothing when tapped.
            labels += "No members or requests yet. Admins are always members."
            actions += {}
        }
        AlertDialog.Builder(requireContext())
            .setTitle("👥 ${room.name}: ${uids.size} member(s), ${pendingUids.size} pending")
            .setItems(labels.toTypedArray()) { _, which -> actions[which]() }
            .setPositiveButton("Done", null).show()
    }
}
