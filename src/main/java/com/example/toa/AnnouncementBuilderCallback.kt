/*
 * Runs after an announcement save succeeds and reacts to the saved text. Empty text means the
 * announcement was cleared, which gets a toast. Non-empty text opens a dialog offering to share it
 * to WhatsApp through the fragment.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast
import androidx.appcompat.app.AlertDialog

class AnnouncementBuilderCallback(
    val text: String,
    val ctx: Context,
    val fragment: RoomsFragment,
    val room: PrayerRoom
) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        // The cleared toast uses ctx and skips the isAdded check. Whitespace-only text is not
        // empty and takes the dialog path.
        if (text.isEmpty()) {
            Toast.makeText(ctx, "📢 Announcement cleared", Toast.LENGTH_SHORT).show()
        } else if (fragment.isAdded) {
            AlertDialog.Builder(ctx)
                .setTitle("📢 Announcement saved")
                .setMessage("Share it to your WhatsApp group too?")
                .setPositiveButton("Share to WhatsApp") { _, _ ->
                    fragment.shareAnnouncementToWhatsApp(room, text)
                }
                .setNegativeButton("Not now", null)
                .show()
        }
    }
}
