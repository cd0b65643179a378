package com.example.toa

import android.widget.Toast

/**
 * Success callback that shows "Room updated". It uses requireContext, which throws if the fragment
 * is no longer attached when it runs.
 */
class RoomUpdatedToast(private val fragment: RoomsFragment) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Toast.makeText(fragment.requireContext(), "✅ Room updated", Toast.LENGTH_SHORT).show()
    }
}
