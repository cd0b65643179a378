package com.example.toa

/** Sets the sound-name label, if the view has been bound. */
internal fun SettingsFragment.showSoundName(name: String) {
    // The label is a lateinit view; skip quietly while it is not bound yet.
    val label = try {
        tvSoundName
    } catch (_: UninitializedPropertyAccessException) {
        // The name is dropped, not stored for a later bind.
        return
    }
    label.text = name
}
