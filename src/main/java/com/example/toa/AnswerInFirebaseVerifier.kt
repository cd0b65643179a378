/*
 * Reads a snapshot that should hold an answer and sets the shared flag to whether its sdp child is
 * a non-empty string. It then logs the result against the given path.
 */
package com.example.toa

import com.google.firebase.database.DataSnapshot

/**
 * Diagnostic callback: checks that answer SDP content exists at the given Firebase path.
 */
internal class AnswerInFirebaseVerifier(
    private val found: kotlin.jvm.internal.Ref.BooleanRef,
    private val path: String
) : (DataSnapshot) -> Unit {
    override fun invoke(snapshot: DataSnapshot) {
        val sdp = snapshot.child("sdp").getValue(String::class.java)
        // A missing sdp, a null one and an empty one all count as not found.
        found.element = !sdp.isNullOrEmpty()
        if (found.element) {
            android.util.Log.d("LiveBroadcastManager", "  ✓ DIAG 5: Answer found in Firebase at $path (size=${sdp?.length})")
        } else {
            android.util.Log.e("LiveBroadcastManager", "  ✗ DIAG 5: Answer NOT found in Firebase at $path")
        }
    }
}
