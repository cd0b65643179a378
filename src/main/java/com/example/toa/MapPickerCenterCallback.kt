/*
 * Centers the map page on a delivered location by posting a setCenter script call to the WebView;
 * a null location does nothing.
 */
package com.example.toa

import android.location.Location
import android.webkit.WebView

internal class MapPickerCenterCallback(
        private val webView: WebView
) : (Location?) -> Unit {
    override fun invoke(location: Location?) {
        location?.let { loc ->
            webView.post {
                webView.evaluateJavascript("setCenter(${loc.latitude},${loc.longitude});") {}
            }
        }
    }
}
