/*
 * Recenters the given map view on a fresh fix, doing nothing when the fix or the view is null.
 */
package com.example.toa

import android.location.Location
import android.webkit.WebView

internal class PageFinishedRecenterCallback(
        private val view: WebView?
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        location?.let { MapPickerWebViewClient.recenter(view, it.latitude, it.longitude) }
    }
}
