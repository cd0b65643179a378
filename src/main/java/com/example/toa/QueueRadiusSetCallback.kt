/*
 * When invoked, shows a short toast reporting the open queue policy with the radius in metres it
 * was built with.
 */
package com.example.toa

import android.widget.Toast

internal class QueueRadiusSetCallback(private val fragment: RoomsFragment, private val radius: Int) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Toast.makeText(fragment.requireContext(), "Queue policy set to Open (${radius}m radius)", Toast.LENGTH_SHORT).show()
    }
}
