package com.example.toa

import android.location.Location
import android.webkit.WebView

internal class PageFinishedRecenterCallback(
        private val view: WebView?
) : (Location?) -> Unit {
    override fun invoke(loc2: Location?) {
        // Last fallback: a null fix leaves the map centered where it was.
        loc2?.let { MapPickerWebViewClient.recenter(view, it.latitude, it.longitude) }
    }
}
