package com.example.toa

import android.location.Location
import android.webkit.WebView

/**
 * A [PageRecenterHandler] instance binds a [fragment] and a [view] and is applied to the
 * [Location] result requested once the map page has finished loading.
 *
 * A non-null location re-centres the map via [MapPickerWebViewClient.onPageFinishedRecenter].
 * A `null` location falls back to `fusedLocationClient.getCurrentLocation(PRIORITY_HIGH_ACCURACY, null)`
 * and re-centres on that result if one is obtained.
 *
 * @see MapPickerWebViewClient.onPageFinishedRecenter
 */
internal class PageRecenterHandler(
    private val fragment: RoomsFragment,
    private val view: WebView
) : (Location?) -> Unit {
    /**
     * A null last-known location falls back to a fresh high-accuracy request.
     */
    override fun invoke(location: Location?) {
        if (location != null) {
            MapPickerWebViewClient.onPageFinishedRecenter(view, location.latitude, location.longitude)
        } else {
            // If the fresh request also yields null, no re-centre happens and the page keeps its
            // loaded position.
            fragment.fusedLocationClient
                .getCurrentLocation(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { loc ->
                    if (loc != null) {
                        MapPickerWebViewClient.onPageFinishedRecenter(view, loc.latitude, loc.longitude)
                    }
                }
        }
    }
}
