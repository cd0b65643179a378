package com.example.toa

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

/**
 * BootReceiver restores background work after the device reboots.
 *
 * How it works:
 * 1. Android broadcasts BOOT_COMPLETED when the device starts up.
 * 2. The periodic WorkManager jobs are re-enrolled.
 * 3. A saved room display, if any, is reopened.
 * 4. If SharedPreferences hold a last room, listening resumes for it;
 *    otherwise the background broadcast scanner is started.
 */
class BootReceiver : BroadcastReceiver() {

    companion object {
        private const val TAG = "BootReceiver"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        // Returns for any other action and for a null context.
        if (intent?.action != Intent.ACTION_BOOT_COMPLETED ||
            context == null) return

        Log.d(TAG, "Device boot completed — checking if listening session should resume")

        // --- Re-schedule long-lived WorkManager jobs ---
        try {
            // Each restore step has its own try block, so a failure in one step does not skip the
            // steps after it.
            BroadcastCheckWorker.schedule(context)
            PrayerQueueAutoFillWorker.schedule(context)
            Log.d(TAG, "WorkManager periodic jobs re-enrolled after boot")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to reschedule WorkManager: ${e.message}")
        }

        // --- Reopen a paired prayer-room display, if one was saved ---
        val displayRoomId = RoomDisplayActivity.savedRoomId(context)
        if (displayRoomId != null) {
            try {
                // A receiver context is not an Activity, so the activity must be started in a new
                // task.
                context.startActivity(
                    Intent(context, RoomDisplayActivity::class.java)
                        .putExtra("room_id", displayRoomId)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                )
                Log.d(TAG, "Room display reopened after boot for $displayRoomId")
            } catch (e: Exception) {
                Log.e(TAG, "Could not reopen the room display after boot: ${e.message}")
            }
        }

        val prefs = context.getSharedPreferences("audio_service_prefs", Context.MODE_PRIVATE)
        val lastRoomId = prefs.getString("last_room_id", null)
        // Falls back to "broadcast" when no name was saved.
        val lastRoomName = prefs.getString("last_room_name", "broadcast") ?: "broadcast"

        // An empty saved ID is treated the same as no saved room.
        if (!lastRoomId.isNullOrEmpty()) {
            Log.d(TAG, "Restoring listening session for room: $lastRoomId ($lastRoomName)")
            try {
                AudioStreamService.startListening(context, lastRoomId, lastRoomName)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to restore listening on boot: ${e.message}")
            }
        } else {
            Log.d(TAG, "No active session to restore — starting background broadcast scanner")
            try {
                AudioStreamService.startScanning(context)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start scanner on boot: ${e.message}")
            }
        }
    }
}
