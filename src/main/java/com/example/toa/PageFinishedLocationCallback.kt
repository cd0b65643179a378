/*
 * Recenters the map page on the fragment's last known location. If that location is null, it
 * requests a fresh high-accuracy fix that PageFinishedRecenterCallback applies. A null view makes
 * either path do nothing.
 */
package com.example.toa

import android.location.Location
import android.webkit.WebView

internal class PageFinishedLocationCallback(
        private val fragment: BroadcastFragment,
        private val view: WebView?
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        if (loc != null) {
            MapPickerWebViewClient.recenter(view, loc.latitude, loc.longitude)
        } else {
            @Suppress("MissingPermission")
            val client = fragment.fusedLocationClient
            client.getCurrentLocation(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(PageFinishedRecenterCallback(view))
        }
    }
}
