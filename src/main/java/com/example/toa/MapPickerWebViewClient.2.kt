package com.example.toa

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import androidx.core.app.ActivityCompat

class MapPickerWebViewClient(
    private val etLat: EditText,
    private val etLng: EditText,
    private val fragment: RoomsFragment,
    private val etRadius: EditText?
) : WebViewClient() {

    companion object {
        private fun recenter(view: WebView?, lat: Double, lng: Double) {
            // post runs the script on the view's UI thread, and a null view skips it. For example,
            // it sends "setCenter(21.4,39.8);" built from the Double values.
            view?.post { view.evaluateJavascript("setCenter($lat,$lng);") {} }
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        val initLat = etLat.text.toString().toDoubleOrNull()
        val initLng = etLng.text.toString().toDoubleOrNull()
        // Both fields must parse. If either is blank, the map falls back to the last known
        // location.
        if (initLat != null && initLng != null) {
            recenter(view, initLat, initLng)
        } else {
            if (ActivityCompat.checkSelfPermission(
                    fragment.requireContext(),
                    Manifest.permission.ACCESS_FINE_LOCATION
                ) == PackageManager.PERMISSION_GRANTED
            ) {
                fragment.fusedLocationClient.lastLocation.addOnSuccessListener { loc ->
                    if (loc != null) {
                        recenter(view, loc.latitude, loc.longitude)
                    }
                }
            }
        }
        // A missing, blank or unparsable radius becomes 500.0, and a zero or negative radius never
        // reaches the page.
        val initialRadius = etRadius?.text?.toString()?.toDoubleOrNull() ?: 500.0
        if (initialRadius > 0) {
            view?.post { view.evaluateJavascript("setRadius($initialRadius);") {} }
        }
    }
}
