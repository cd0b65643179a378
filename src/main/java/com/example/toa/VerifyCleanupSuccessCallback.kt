/*
 * Records in the caller's boolean holder whether cleanup took effect: true only when
 * webrtc/isActive is not true and webrtc/listeners has no children.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot
import kotlin.jvm.internal.Ref

class VerifyCleanupSuccessCallback(private val verified: Ref.BooleanRef) : (DataSnapshot) -> Unit {
    override fun invoke(snapshot: DataSnapshot) {
        val isActiveNow = snapshot.child("webrtc/isActive").getValue(Boolean::class.java) ?: false
        val listenerCount = snapshot.child("webrtc/listeners").childrenCount
        // A missing isActive counts as false, so a room without any webrtc node verifies as
        // success.
        verified.element = !isActiveNow && listenerCount == 0L
        Log.d("StaleCleanupSystem", "    Verification: isActive=$isActiveNow, listeners=$listenerCount → success=${verified.element}")
    }
}
