/*
 * When invoked, reloads rooms through fragment.fetchLocationAndLoadRooms, then shows a short toast
 * confirming the Admin-only policy.
 */
package com.example.toa

import android.widget.Toast

internal class PolicyUpdatedCallback(private val fragment: RoomsFragment) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        fragment.fetchLocationAndLoadRooms()
        Toast.makeText(fragment.requireContext(), "Policy updated to Admin only", Toast.LENGTH_SHORT).show()
    }
}
