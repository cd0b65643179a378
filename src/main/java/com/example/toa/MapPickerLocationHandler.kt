package com.example.toa

import android.location.Location
import android.webkit.WebView

/**
 * A [MapPickerLocationHandler] instance binds a [webView] and a [fragment] and is
 * applied to the [Location] result of a location request made by the map picker.
 *
 * When the location is non-null, it is passed to the `setCenter` JavaScript
 * function inside the WebView.
 *
 * When the location is `null`, it falls back to
 * `fusedLocationClient.getCurrentLocation(PRIORITY_HIGH_ACCURACY, null)`,
 * and if that call yields a location, centres the map on it.
 *
 * Both paths call [WebView.post] before [WebView.evaluateJavascript] so the JS
 * call runs on the UI thread.
 */
internal class MapPickerLocationHandler(
    private val webView: WebView,
    private val fragment: RoomsFragment
) : (Location?) -> Unit {

    /**
     * A null last-known location triggers a fresh high-accuracy request instead.
     */
    override fun invoke(loc: Location?) {
        if (loc != null) {
            webView.post {
                // Coordinates go into the script as Double text, for example
                // "setCenter(51.5,-0.12);".
                webView.evaluateJavascript(
                    "setCenter(${loc.latitude},${loc.longitude});"
                ) {}
            }
        } else {
            // If this request also yields null, the map keeps its current centre.
            fragment.fusedLocationClient
                .getCurrentLocation(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, null)
                .addOnSuccessListener { l ->
                    if (l != null) {
                        webView.post {
                            webView.evaluateJavascript(
                                "setCenter(${l.latitude},${l.longitude});"
                            ) {}
                        }
                    }
                }
        }
    }
}
