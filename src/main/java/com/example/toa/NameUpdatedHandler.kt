package com.example.toa

import android.widget.Toast

internal class NameUpdatedHandler(
    private val fragment: SettingsFragment
) : (Void?) -> Unit {
    override fun invoke(value: Void?) {
        // A fragment that detached before the update completed shows no toast.
        val ctx = fragment.context ?: return
        Toast.makeText(ctx, "Name updated", Toast.LENGTH_SHORT).show()
    }
}
