/*
 * Shows a one-time warning dialog before a broadcast's audio plays, and remembers in shared
 * preferences that it has been seen. shouldShow reads the flag, markAsShown sets it, and show
 * checks it first: once the flag is set, show calls onPlayNow at once. Otherwise show builds the
 * layout in code and opens a dialog whose three buttons each set the flag before running their own
 * callback. The flag is set only when a button is pressed.
 */
package com.example.toa

import android.content.Context
import android.graphics.Color
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

object BroadcastConfirmationDialog {
    /**
     * Key in the "toa_settings" preferences file; shouldShow and markAsShown both use that same
     * file name.
     */
    private const val PREF_FIRST_BROADCAST_SHOWN = "pref_first_broadcast_shown"

    fun shouldShow(context: Context): Boolean {
        val prefs = context.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
        // A missing key reads as false, so this returns true until markAsShown has run once.
        return !prefs.getBoolean(PREF_FIRST_BROADCAST_SHOWN, false)
    }

    fun markAsShown(context: Context) {
        val prefs = context.getSharedPreferences("toa_settings", Context.MODE_PRIVATE)
        // apply writes to disk in the background but updates the in-memory value at once, so a
        // shouldShow call right after this returns false.
        prefs.edit().putBoolean(PREF_FIRST_BROADCAST_SHOWN, true).apply()
    }

    fun show(context: Context, roomName: String, onPlayNow: () -> Unit, onPlayLater: () -> Unit, onSettings: () -> Unit) {
        // Playing straight away here means callers can always call show before playback, whether
        // or not the dialog has been seen.
        if (!shouldShow(context)) {
            onPlayNow()
            return
        }

        val dialogView = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            // These padding and margin values are raw pixels, so they look smaller on dense
            // screens.
            setPadding(24, 24, 24, 24)
        }

        val titleView = TextView(context).apply {
            text = "🎙️ LIVE Broadcast"
            textSize = 24f
            setTypeface(null, android.graphics.Typeface.BOLD)
            setTextColor(Color.parseColor("#1f7f4d"))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = 12
            }
        }
        dialogView.addView(titleView)

        val roomView = TextView(context).apply {
            text = roomName
            textSize = 16f
            setTextColor(Color.parseColor("#666666"))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = 16
            }
        }
        dialogView.addView(roomView)

        // The warning card lays out an icon and a line of text side by side on an orange
        // background.
        val warningCard = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            setBackgroundColor(Color.parseColor("#FFF3E0"))
            setPadding(16, 16, 16, 16)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = 16
            }
        }

        val warningIcon = TextView(context).apply {
            text = "⚠️"
            textSize = 24f
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                rightMargin = 12
            }
        }
        warningCard.addView(warningIcon)

        val warningText = TextView(context).apply {
            text = "This will play AUDIO immediately"
            textSize = 14f
            setTextColor(Color.parseColor("#E65100"))
            setTypeface(null, android.graphics.Typeface.BOLD)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }
        warningCard.addView(warningText)
        dialogView.addView(warningCard)

        val descView = TextView(context).apply {
            text = "Enable 'Quiet Hours' in Settings to automatically silence broadcasts during specific times (e.g., work hours)."
            textSize = 13f
            setTextColor(Color.parseColor("#999999"))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                bottomMargin = 16
            }
        }
        dialogView.addView(descView)

        // Because the dialog is not cancelable, back presses and outside taps do nothing, and the
        // dialog closes through one of the three buttons.
        val dialog = AlertDialog.Builder(context)
            .setView(dialogView)
            .setNegativeButton("Quiet this time") { _, _ -> markAsShown(context); onPlayLater() }
            .setNeutralButton("Go to Settings") { _, _ -> markAsShown(context); onSettings() }
            .setPositiveButton("Let it play") { _, _ -> markAsShown(context); onPlayNow() }
            .setCancelable(false)
            .show()

        // Widen the dialog to 90% of the screen once it has been laid out
        dialog.window?.decorView?.post {
            // On a screen 1080 pixels wide, this gives 972 pixels; the height still wraps its
            // content.
            val width = (context.resources.displayMetrics.widthPixels * 0.9).toInt()
            dialog.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }
}
