/*
 * When invoked, shows a short toast saying the queue policy is now Admin only.
 */
package com.example.toa

import android.widget.Toast

internal class QueuePolicyAdminOnlyCallback(private val fragment: RoomsFragment) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Toast.makeText(fragment.requireContext(), "Queue policy set to Admin only", Toast.LENGTH_SHORT).show()
    }
}
