/*
 * When invoked, reloads rooms through the fragment, then toasts that the policy is open with the
 * given start radius in metres.
 */
package com.example.toa

import android.widget.Toast

internal class RadiusPolicyCallback(private val fragment: RoomsFragment, private val radius: Int) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        fragment.fetchLocationAndLoadRooms()
        Toast.makeText(fragment.requireContext(), "Policy set to Open (start radius ${radius}m)", Toast.LENGTH_SHORT).show()
    }
}
