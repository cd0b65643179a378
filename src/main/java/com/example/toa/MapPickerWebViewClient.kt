/*
 * Once the map page loads, centers it and sets its radius from the dialog fields. The center comes
 * from the latitude and longitude fields. Only when either field fails to parse and fine-location
 * permission is granted does it fall back to the fragment's fused location client, with a callback
 * chosen by fragment type. Any other fragment type gets no recenter. Script calls are posted to
 * the WebView.
 */
package com.example.toa

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.fragment.app.Fragment

import androidx.core.app.ActivityCompat

/**
 * Serves the map picker of both the Broadcast tab (BroadcastFragment) and the Rooms tab
 * (RoomsFragment).
 */
class MapPickerWebViewClient(
        private val etLat: EditText,
        private val etLng: EditText,
        private val fragment: Fragment,
        private val etRadius: EditText?
) : WebViewClient() {
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        // Recenter to current coords or GPS
        val latTxt = etLat.text.toString().toDoubleOrNull()
        val lngTxt = etLng.text.toString().toDoubleOrNull()
        // Both fields must parse; for example, "51.5" with a blank longitude skips this branch.
        if (latTxt != null && lngTxt != null) {
            recenter(view, latTxt, lngTxt)
        } else if (ActivityCompat.checkSelfPermission(
                        fragment.requireContext(),
                        Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
        ) {
            // Each fragment's callback takes a fresh fix when there is no cached one
            when (fragment) {
                is BroadcastFragment -> {
                    @Suppress("MissingPermission")
                    val client = fragment.fusedLocationClient
                    client.lastLocation.addOnSuccessListener(PageFinishedLocationCallback(fragment, view))
                }
                is RoomsFragment -> view?.let {
                    fragment.fusedLocationClient.lastLocation.addOnSuccessListener(PageRecenterHandler(fragment, it))
                }
            }
        }

        // Apply radius, defaulting to 500
        val radTxt = etRadius?.text?.toString()?.toDoubleOrNull() ?: 500.0
        // A null radius field or unparsable text gives 500.0, so "setRadius(500.0);" is sent; zero
        // or a negative value, for example "0", sends nothing.
        if (radTxt > 0 && view != null) {
            view.post { view.evaluateJavascript("setRadius($radTxt);") {} }
        }
    }

    companion object {
        /**
         * A null view does nothing; the coordinates are interpolated with Double's toString, which
         * always uses a dot as the decimal separator.
         */
        fun recenter(view: WebView?, lat: Double, lng: Double) {
            view?.post { view.evaluateJavascript("setCenter($lat,$lng);") {} }
        }

        fun onPageFinishedRecenter(view: WebView?, lat: Double, lng: Double) = recenter(view, lat, lng)
    }
}
