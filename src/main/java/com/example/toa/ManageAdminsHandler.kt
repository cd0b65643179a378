/*
 * Builds and drives the admin-management dialog for one prayer room. `invoke` reads the room's
 * admins snapshot, lays out rows of admin labels, a separator and action labels, and hands each
 * click to `handleAdminAction`. That handler turns the clicked row index back into an action by
 * subtracting the static row count and matching label text. Adds and removals write to
 * `prayerRooms/<id>/admins/<uid>` in the fragment's database, and their outcome is reported
 * through toasts.
 */
package com.example.toa

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Toast

import androidx.appcompat.app.AlertDialog

import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.ktx.Firebase
import com.journeyapps.barcodescanner.ScanOptions

/**
 * A [ManageAdminsHandler] instance binds [ctx], [room], and [fragment] and is applied to the
 * admins [DataSnapshot] of a prayer room.
 *
 * On invocation it parses admin UIDs from the snapshot, builds a flat list of items (current
 * admins, a separator, the fixed actions and one "Remove" entry per removable admin), and shows
 * an [AlertDialog] whose item clicks are handled by [handleAdminAction].
 */
internal class ManageAdminsHandler(
    private val ctx: Context,
    private val room: PrayerRoom,
    private val fragment: RoomsFragment
) : (DataSnapshot) -> Unit {

    /**
     * Rebuilds the item list from scratch on each call, so the rows show the admins in this
     * snapshot only.
     */
    override fun invoke(snapshot: DataSnapshot) {
        val adminUids = ArrayList<String>()
        // Only children whose value reads as true count as admins; a null value is treated as
        // false.
        snapshot.children.forEach { child ->
            val isAdmin = child.getValue(Boolean::class.java) ?: false
            if (isAdmin) adminUids.add(child.key ?: "")
        }

        // The room's primary admin gets a crown and a "(primary)" tag; every other admin gets a
        // shield.
        val displayItems = adminUids.map { uid ->
            if (uid == room.admin) "👑 ${RoomsFragment.shortUid(uid)} (primary)"
            else "🛡️ ${RoomsFragment.shortUid(uid)}"
        }.toMutableList()

        // A placeholder row keeps the header non-empty, so `staticCount` is at least 2 even with
        // no admins.
        if (displayItems.isEmpty()) displayItems.add("(no additional admins)")

        // The primary admin is filtered out here, so it never gets a Remove row.
        val removableUids = adminUids.filter { it != room.admin }

        val fixedOptions = listOf(
            "📷 Scan QR to add admin",
            "➕ Add Admin by UID",
            "📋 Add Admin from Clipboard",
            "📎 Copy My UID"
        )

        // Remove rows are appended in `removableUids` order, because `handleAdminAction` maps them
        // back to UIDs by position.
        val options = fixedOptions.toMutableList()
        removableUids.forEach { uid ->
            options.add("❌ Remove: ${RoomsFragment.shortUid(uid)}")
        }

        val allItems = displayItems + listOf("──────────────") + options
        // Display rows plus the separator are not clickable actions
        val staticCount = 1 + displayItems.size

        // Worked example: admins A (primary), B and C give 3 display rows, so `staticCount` is 4.
        // Row 3 is the separator, rows 4–7 are the fixed actions, and rows 8–9 remove B and C.
        AlertDialog.Builder(ctx)
            .setTitle("👥 Admins: ${room.name}")
            .setItems(allItems.toTypedArray()) { dialog, which ->
                handleAdminAction(staticCount, options, fragment, room, ctx, fixedOptions, removableUids, dialog, which)
            }
            .setPositiveButton("Done", null)
            .show()
    }

    companion object {
        /**
         * Handles a click on the admins dialog's item at index [which].
         *
         * Uses [options] (the fixed actions plus removable items) alongside [staticCount]
         * to identify the selected action, then performs the corresponding Firebase operation,
         * clipboard access, or UI prompt.
         */
        internal fun handleAdminAction(
            staticCount: Int,
            options: List<String>,
            fragment: RoomsFragment,
            room: PrayerRoom,
            ctx: Context,
            fixedOptions: List<String>,
            removableUids: List<String>,
            dialog: DialogInterface,
            which: Int
        ) {
            // Clicks on admin labels, the placeholder or the separator do nothing.
            if (which < staticCount) return
            val actionIdx = which - staticCount
            // The action is chosen by exact label text, so these strings must stay identical to
            // `fixedOptions` and the Remove prefix in `invoke`.
            val actionItem = options[actionIdx]

            if (actionItem == "📷 Scan QR to add admin") {
                // The target room is stored on the fragment before launching, because the scanner
                // result arrives later through the launcher's callback rather than here.
                fragment.pendingAdminRoom = room
                fragment.scanAdminQr.launch(
                    ScanOptions()
                        .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                        .setPrompt("Point at the QR on the other device — Settings → Show my account QR")
                        .setBeepEnabled(false)
                        .setOrientationLocked(false)
                )
            } else if (actionItem == "➕ Add Admin by UID") {
                val etUid = EditText(ctx).apply {
                    hint = "Paste Firebase UID of user to add"
                    minimumHeight = 48
                    setPadding(10, 10, 10, 10)
                    textSize = 16f
                    setBackgroundResource(R.drawable.edit_text_border)
                }
                // Prefills the field with any UID already on the clipboard, but the user can still
                // edit it before pressing Add.
                val clipUid = fragment.readUidFromClipboard(ctx)
                if (clipUid.isNotEmpty()) etUid.setText(clipUid)
                val container = LinearLayout(ctx).apply {
                    orientation = LinearLayout.VERTICAL
                    setPadding(48, 16, 48, 0)
                    addView(etUid)
                }
                AlertDialog.Builder(ctx)
                    .setTitle("Add Admin")
                    .setMessage("Tip: ask the user to copy their UID, then paste here.")
                    .setView(container)
                    .setPositiveButton("Add") { _, _ ->
                        val newUid = etUid.text.toString().trim()
                        // The trimmed input is checked with the fragment's plausibility test
                        // before any write, and the toast shows the fragment's reason for
                        // rejecting it.
                        if (!fragment.isPlausibleUid(newUid)) {
                            Toast.makeText(ctx, fragment.uidRejectReason(newUid),
                                Toast.LENGTH_LONG).show()
                            return@setPositiveButton
                        }
                        // Membership is stored as `true` under the UID key, so adding an existing
                        // admin again leaves a single entry.
                        fragment.database.child("prayerRooms/${room.id}/admins/$newUid")
                            .setValue(true)
                            .addOnSuccessListener(AdminAddedCallback(fragment, ctx))
                            .addOnFailureListener { e ->
                                Toast.makeText(ctx, "Failed to add admin: ${e.message}",
                                    Toast.LENGTH_LONG).show()
                            }
                    }
                    .setNegativeButton("Cancel", null)
                    .show()
            } else if (actionItem == "📋 Add Admin from Clipboard") {
                val clipUid = fragment.readUidFromClipboard(ctx)
                // Unlike the UID dialog, this path writes the clipboard value directly, with no
                // chance to edit it.
                if (!fragment.isPlausibleUid(clipUid)) {
                    Toast.makeText(ctx, fragment.uidRejectReason(clipUid),
                        Toast.LENGTH_LONG).show()
                    return
                }
                fragment.database.child("prayerRooms/${room.id}/admins/$clipUid")
                    .setValue(true)
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "✅ Admin added from clipboard",
                            Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(ctx, "Failed to add admin: ${e.message}",
                            Toast.LENGTH_LONG).show()
                    }
            } else if (actionItem == "📎 Copy My UID") {
                // An empty UID means no user is signed in, and it is never copied.
                val myUid = Firebase.auth.currentUser?.uid ?: ""
                if (myUid.isEmpty()) {
                    Toast.makeText(ctx, "No signed-in UID found", Toast.LENGTH_SHORT).show()
                    return
                }
                val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE)
                        // If the service is not a `ClipboardManager`, the cast yields null and the
                        // copy is skipped.
                        as? ClipboardManager
                cm?.setPrimaryClip(ClipData.newPlainText("toa_uid", myUid))
                Toast.makeText(ctx, "📎 Your UID copied", Toast.LENGTH_SHORT).show()
            } else if (actionItem.startsWith("❌ Remove:")) {
                // Continuing the example, clicking row 9 gives `actionIdx` 5, and 5 minus 4 fixed
                // options gives `removeIdx` 1, which is C.
                val removeIdx = actionIdx - fixedOptions.size
                // Ignores any index outside `removableUids` instead of throwing.
                if (removeIdx < 0 || removeIdx >= removableUids.size) return
                val uid = removableUids[removeIdx]
                // The primary admin is guarded against removal here as well, independently of the
                // filtering in `invoke`.
                if (uid == room.admin) {
                    Toast.makeText(ctx, "Cannot remove the primary manager",
                        Toast.LENGTH_SHORT).show()
                    return
                }
                // The key is deleted rather than set to false, so the admin disappears from the
                // snapshot entirely.
                fragment.database.child("prayerRooms/${room.id}/admins/$uid")
                    .removeValue()
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "✅ Admin removed", Toast.LENGTH_SHORT).show()
                    }
                    .addOnFailureListener { e ->
                        Toast.makeText(ctx, "Failed to remove admin: ${e.message}",
                            Toast.LENGTH_LONG).show()
                    }
            }
        }
    }
}
