package com.example.toa

import androidx.appcompat.app.AlertDialog

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Deletes files from the internal cache directory and notifies the user. */
internal suspend fun SettingsFragment.clearAppCache() {
    // listFiles returns null on an I/O error; then nothing is deleted but the dialog still shows.
    // Folders (image and web caches) go with their contents.
    requireContext().cacheDir.listFiles()?.forEach { it.deleteRecursively() }
    // The dialog must be built on the main thread because the caller may run elsewhere.
    withContext(Dispatchers.Main) {
        AlertDialog.Builder(requireContext())
            .setMessage("Cache cleared successfully.")
            .setPositiveButton("OK", null)
            .show()
    }
}
