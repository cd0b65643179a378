/*
 * Sets the shared flag to whether the snapshot's sdp child is a non-empty string. It then logs the
 * flag with the sdp length, and logs 0 when sdp is missing.
 */
package com.example.toa

import com.google.firebase.database.DataSnapshot

/**
 * Answer validation callback.
 * Checks if answer document has non-empty SDP content.
 */
internal class AnswerSentValidator(
    private val answerFound: kotlin.jvm.internal.Ref.BooleanRef
) : (DataSnapshot) -> Unit {
    override fun invoke(snapshot: DataSnapshot) {
        val sdp = snapshot.child("sdp").getValue(String::class.java)
        answerFound.element = !sdp.isNullOrEmpty()
        android.util.Log.d("LiveBroadcastManager", "  Answer validation: found=${answerFound.element} (sdp length=${sdp?.length ?: 0})")
    }
}
