/*
 * Diagnostic callback that logs how many listener nodes the broadcaster sees in a snapshot. It
 * lists each listener's id and status, using ? for either one when it is missing.
 */
package com.example.toa

import android.util.Log
import com.google.firebase.database.DataSnapshot

val BroadcasterViewLogger: (DataSnapshot) -> Unit = { snap ->
    Log.d("LiveBroadcastManager", "🔍 Broadcaster sees ${snap.childrenCount} listeners:")
    snap.children.forEach { listenerSnap ->
        val id = listenerSnap.key ?: "?"
        val status = listenerSnap.child("status").getValue(String::class.java) ?: "?"
        Log.d("LiveBroadcastManager", "   └─ $id: status=$status")
    }
}
