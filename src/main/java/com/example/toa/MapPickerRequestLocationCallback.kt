/*
 * Centers the map page on a cached location. When there is none, it asks the fragment's fused
 * client for a fresh high-accuracy fix and lets MapPickerCenterCallback apply it, so a null fresh
 * fix leaves the map where it is.
 */
package com.example.toa

import android.location.Location
import android.webkit.WebView

internal class MapPickerRequestLocationCallback(
        private val webView: WebView,
        private val fragment: BroadcastFragment
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        if (loc != null) {
            webView.post {
                webView.evaluateJavascript("setCenter(${loc.latitude},${loc.longitude});") {}
            }
        } else {
            @Suppress("MissingPermission")
            val client = fragment.fusedLocationClient
            client.getCurrentLocation(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(MapPickerCenterCallback(webView))
        }
    }
}
