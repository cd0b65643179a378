/*
 * When invoked, shows a short toast saying the queue policy is now public and location-based.
 */
package com.example.toa

import android.widget.Toast

internal class QueuePolicyPublicCallback(private val fragment: RoomsFragment) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Toast.makeText(fragment.requireContext(), "Queue policy set to Public (location-based)", Toast.LENGTH_SHORT).show()
    }
}
