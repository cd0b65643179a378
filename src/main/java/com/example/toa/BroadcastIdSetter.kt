/*
 * Stores the given broadcaster ID in BroadcastFragment's shared activeBroadcasterId and logs it.
 */
package com.example.toa

import android.util.Log

internal object BroadcastIdSetter : (String) -> Unit {
    override fun invoke(id: String) {
        BroadcastFragment.activeBroadcasterId = id
        Log.d("BroadcastFragment", "Broadcaster ID set to: $id")
    }
}
