package com.example.toa

import android.location.Location
import android.widget.EditText

internal class EditRoomLocationCallback(
        private val etLat: EditText,
        private val etLng: EditText
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        // A null location leaves both fields unchanged; six decimals, e.g. 51.5 becomes
        // "51.500000".
        loc?.let {
            etLat.setText(String.format("%.6f", it.latitude))
            etLng.setText(String.format("%.6f", it.longitude))
        }
    }
}
