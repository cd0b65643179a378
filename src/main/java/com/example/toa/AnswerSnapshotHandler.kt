/*
 * Logs a diagnostic showing whether the broadcaster can read a listener's answer from the
 * snapshot. It never changes data, and path appears only in the message for a missing node.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot

class AnswerSnapshotHandler(private val path: String) : (DataSnapshot) -> Unit {
    override fun invoke(snap: DataSnapshot) {
        if (snap.exists()) {
            // The listener writes the answer as a map of sdp and type.
            val answer    = snap.child("answer/sdp").getValue(String::class.java)
            val status    = snap.child("status").getValue(String::class.java) ?: "?"
            val timestamp = snap.child("timestamp").getValue(Long::class.java) ?: 0L
            val answerSize = answer?.length ?: 0
            
            // An empty SDP string counts the same as a missing one, so both are logged as an
            // error.
            if (!answer.isNullOrEmpty()) {
                Log.d("LiveBroadcastManager", "  ✓ DIAG 6: Broadcaster sees answer (status=$status, answer_size=$answerSize)")
            } else {
                Log.e("LiveBroadcastManager", "  ✗ DIAG 6: Broadcaster does NOT see answer (status=$status, answer=null)")
            }
        } else {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 6: Listener node doesn't exist at $path")
        }
    }
}
