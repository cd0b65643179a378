package com.example.toa

import android.widget.Toast

internal class NameUpdatedHandler(
    private val fragment: SettingsFragment
) : (Void?) -> Unit {
    override fun invoke(value: Void?) {
        // requireContext throws if the fragment detached before the update completed.
        Toast.makeText(fragment.requireContext(), "Name updated", Toast.LENGTH_SHORT).show()
    }
}
