package com.example.toa

import android.app.DatePickerDialog
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class RoomsFragment : Fragment() {

    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference

    /**
     * "Later" writes nothing, so the request keeps its current status.
     */
    private fun reviewJoinRequest(room: PrayerRoom, uid: String, name: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("⏳ $name wants to join")
            .setMessage(
                "Approving lets $name hear \"${room.name}\"'s broadcasts and see its queue.\n" +
                    "\nUser ID: ${shortUid(uid)}"
            )
            .setPositiveButton("Approve") { _, _ -> decideJoinRequest(room, uid, name, true) }
            .setNegativeButton("Decline") { _, _ -> decideJoinRequest(room, uid, name, false) }
            .setNeutralButton("Later", null)
            .show()
    }

    private fun decideJoinRequest(room: PrayerRoom, uid: String, name: String, approve: Boolean) {
        // ctx is captured before the async write so the toasts use it instead of requireContext(),
        // which throws once the fragment is detached; a detached fragment skips the decision
        // entirely.
        val ctx = context ?: return
        val updates = mutableMapOf<String, Any>(
            "roomJoinRequests/${room.id}/$uid/status" to if (approve) "approved" else "declined",
            "roomJoinRequests/${room.id}/$uid/decidedAt" to System.currentTimeMillis(),
        )
        // Approval additionally grants membership.
        if (approve) updates["prayerRooms/${room.id}/members/$uid"] = true
        // updateChildren writes every path in the map as one multi-path update, so the request
        // status and the membership grant land together or not at all.
        database.updateChildren(updates)
            .addOnSuccessListener {
                Toast.makeText(
                    ctx,
                    if (approve) "✅ $name approved" else "Declined $name",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            .addOnFailureListener { e ->
                Toast.makeText(ctx, "Could not save the decision: ${e.message}", Toast.LENGTH_LONG).show()
            }
    }

    private fun confirmRemoveMember(room: PrayerRoom, uid: String, name: String) {
        AlertDialog.Builder(requireContext())
            .setTitle("Remove $name?")
            .setMessage("$name will stop receiving \"${room.name}\"'s broadcasts. They can ask to join again.")
            .setPositiveButton("Remove") { _, _ ->
                val ctx = context ?: return@setPositiveButton
                // Clearing the request too lets the member ask to join again.
                database.updateChildren(
                    mapOf(
                        "prayerRooms/${room.id}/members/$uid" to null,
                        "roomJoinRequests/${room.id}/$uid" to null,
                    )
                )
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "Removed $name", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(ctx, "Could not remove: ${e.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Sends the announcement straight to WhatsApp (regular or Business) when
     * one of them is installed; otherwise opens the system share sheet.
     */
    private fun shareAnnouncementToWhatsApp(room: PrayerRoom, announcement: String) {
        val ctx = context ?: return
        val link = "https://share.example/r/${room.id}"
        val message = "📢 ${room.name}\n\n$announcement\n\n$link"
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, message)
        }
        // Intent(send) copies the base intent, so setPackage on the copy leaves send without a
        // package for the chooser below. startActivity throws ActivityNotFoundException when the
        // package is absent, and the first one that starts ends the method.
        for (pkg in listOf("com.whatsapp", "com.whatsapp.w4b")) {
            try {
                startActivity(Intent(send).setPackage(pkg))
                return
            } catch (e: ActivityNotFoundException) {
                // Not this package — try the next carrier.
            }
        }
        // WhatsApp isn't installed: the system picker still carries the message.
        startActivity(Intent.createChooser(send, "Share announcement"))
        Toast.makeText(ctx, "WhatsApp isn't installed here", Toast.LENGTH_SHORT).show()
    }

    /** Copies the room code to the clipboard and shares a link plus
     *  instructions for joining with the code. */
    private fun shareRoom(room: PrayerRoom) {
        val ctx = requireContext()
        // The clipboard gets the plain code.
        (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager)
            ?.setPrimaryClip(ClipData.newPlainText("toa_room_code", room.id))
        // The link points to the room's page; the plain-text instructions
        // below describe joining with the code inside the app.
        val link = "https://share.example/r/${room.id}"
        // The if-expression is the last operand of the concatenation, so non-gated rooms add an
        // empty string.
        val text = "\"${room.name}\" on Toa — prayer times and jamaah.\n\n" +
            "$link\n" +
            "In Toa: Rooms → 🔑 Join with code → ${room.id}" +
            if (room.isGated) "\n\nIt's a members-only room, so an admin approves each request." else ""
        startActivity(
            Intent.createChooser(
                Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, text)
                },
                "Share room",
            )
        )
        Toast.makeText(ctx, "📎 Room code copied", Toast.LENGTH_SHORT).show()
    }

    /**
     * Room-specific suspension via isDisabled + disabledUntil + disabledReason
     * fields on the prayerRooms node. Shows a reason field and an optional
     * expiry picker when suspending; clears all suspension fields when lifting.
     */
    private fun showSuspendDialog(room: PrayerRoom) {
        // ── Lift suspension (no dialog needed) ──────────────────────────
        if (room.isCurrentlyDisabled) {
            // Lifting writes explicit resets rather than deleting the fields: false, 0 for no
            // expiry and an empty reason, matching the values a suspension writes.
            database.child("prayerRooms/${room.id}")
                .updateChildren(mapOf(
                    "isDisabled"     to false,
                    "disabledUntil"  to 0L,
                    "disabledReason" to "",
                ))
                .addOnSuccessListener {
                    Toast.makeText(requireContext(), "✅ Room suspension lifted", Toast.LENGTH_SHORT).show()
                }
                .addOnFailureListener { e ->
                    Toast.makeText(requireContext(), "Failed to lift suspension: ${e.message}", Toast.LENGTH_LONG).show()
                }
            // Lifting never falls through to the suspend dialog.
            return
        }

        // ── Suspend with reason + optional expiry ────────────────────────
        val ctx = requireContext()

        val etReason = EditText(ctx).apply {
            hint = "Reason for suspension (optional)"
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
        }

        // 0 = indefinite; otherwise the end of the picked day
        var suspendUntilMs = 0L
        val dateFmt = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
        val btnPickDate = Button(ctx).apply {
            text = "📅 Indefinite (tap to set expiry)"
            setBackgroundColor(Color.parseColor("#f5f5f5"))
            setTextColor(Color.parseColor("#333333"))
        }
        btnPickDate.setOnClickListener {
            val cal = Calendar.getInstance()
            DatePickerDialog(ctx, { _, y, m, d ->
                cal.set(y, m, d, 23, 59, 59)
                suspendUntilMs = cal.timeInMillis
                btnPickDate.text = "📅 Until ${dateFmt.format(cal.time)}"
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(TextView(ctx).apply { text = "Reason:" })
            addView(etReason)
            addView(TextView(ctx).apply {
                text = "Suspend until:"
                setPadding(0, 8, 0, 4)
            })
            addView(btnPickDate)
        }
        AlertDialog.Builder(ctx)
            .setTitle("🚫 Suspend Room: ${room.name}")
            .setMessage("The room will be unavailable for broadcasts and queue entries while suspended.")
            .setView(layout)
            .setPositiveButton("Suspend") { _, _ ->
                val reason = etReason.text.toString().trim()
                database.child("prayerRooms/${room.id}")
                    .updateChildren(mapOf(
                        "isDisabled"     to true,
                        "disabledUntil"  to suspendUntilMs,
                        "disabledReason" to reason,
                    ))
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "🚫 Room suspended", Toast.LENGTH_SHORT).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun showAnnouncementDialog(room: PrayerRoom) {
        val ctx = requireContext()
        val current = room.activeAnnouncement()

        val etAnnouncement = EditText(ctx).apply {
            hint = "Announcement text…"
            minLines = 3
            maxLines = 6
            minimumHeight = 48
            setPadding(10, 10, 10, 10)
            textSize = 16f
            setBackgroundResource(R.drawable.edit_text_border)
            if (current != null) setText(current)
        }

        // Any stored expiry of 0 or below is treated as no expiry and kept as 0.
        var expiryMs = if (room.announcementExpiry > 0L) room.announcementExpiry else 0L
        val dateFmt = SimpleDateFormat("EEE, d MMM yyyy", Locale.getDefault())
        val btnPickExpiry = Button(ctx).apply {
            text = if (expiryMs > 0L) "📅 Expires ${dateFmt.format(Date(expiryMs))}" else "📅 No expiry (tap to set)"
            setBackgroundColor(Color.parseColor("#f5f5f5"))
            setTextColor(Color.parseColor("#333333"))
        }
        btnPickExpiry.setOnClickListener {
            val cal = Calendar.getInstance()
            // The picker opens on the existing expiry day when there is one, otherwise on today.
            if (expiryMs > 0L) cal.timeInMillis = expiryMs
            DatePickerDialog(ctx, { _, y, m, d ->
                cal.set(y, m, d, 23, 59, 59)
                expiryMs = cal.timeInMillis
                btnPickExpiry.text = "📅 Expires ${dateFmt.format(cal.time)}"
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        val layout = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 16, 48, 0)
            addView(etAnnouncement)
            addView(TextView(ctx).apply { text = "Expires:"; setPadding(0, 8, 0, 4) })
            addView(btnPickExpiry)
        }

        AlertDialog.Builder(ctx)
            .setTitle("📢 Room Announcement")
            .setView(layout)
            .setPositiveButton("Save") { _, _ ->
                val text = etAnnouncement.text.toString().trim()
                // Saving blank text still writes an empty announcement with the chosen expiry;
                // only non-empty text leads to the share prompt.
                database.child("prayerRooms/${room.id}")
                    .updateChildren(mapOf("announcement" to text, "announcementExpiry" to expiryMs))
                    .addOnSuccessListener {
                        // Offer to share the new announcement outside the app.
                        if (text.isNotEmpty()) {
                            AlertDialog.Builder(ctx)
                                .setTitle("📣 Announce to members?")
                                .setMessage(
                                    "Share this to WhatsApp groups or via other carriers, " +
                                    "so members hear it outside Toa too."
                                )
                                .setPositiveButton("Share") { _, _ ->
                                    shareAnnouncementToWhatsApp(room, text)
                                }
                                .setNegativeButton("Not now", null)
                                .show()
                        }
                    }
            }
            .setNegativeButton("Cancel", null)
            .also { builder ->
                if (current != null) {
                    // Clear is offered only while an announcement is active and writes the same
                    // empty text and 0 expiry as "no announcement".
                    builder.setNeutralButton("Clear") { _, _ ->
                        database.child("prayerRooms/${room.id}")
                            .updateChildren(mapOf("announcement" to "", "announcementExpiry" to 0L))
                    }
                }
            }
            .show()
    }

    // A user ID is plausible when it is 20–40 characters, all letters or digits.
    private fun isPlausibleUid(uid: String): Boolean =
        uid.length in 20..40 && uid.all { it.isLetterOrDigit() }
}
