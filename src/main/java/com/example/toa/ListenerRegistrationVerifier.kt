package com.example.toa

import com.google.firebase.database.DataSnapshot

/**
 * Diagnostic callback: Listener registered on Firebase.
 * Verifies the listener node exists with 'waiting' status.
 */
internal class ListenerRegistrationVerifier(
    private val registered: kotlin.jvm.internal.Ref.BooleanRef
) : (DataSnapshot) -> Unit {
    override fun invoke(snapshot: DataSnapshot) {
        // The flag is true only if the node exists and its status is exactly "waiting".
        // "reconnecting" or any later status reads as not registered.
        registered.element = snapshot.exists() && (snapshot.child("status").getValue(String::class.java) == "waiting")
    android.util.Log.d("LiveBroadcastManager", "  Listener registration verified: ${registered.element} (snapshot exists=${snapshot.exists()})")
    }
}
