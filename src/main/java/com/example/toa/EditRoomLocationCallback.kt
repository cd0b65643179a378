package com.example.toa

import android.location.Location
import android.widget.EditText
import java.util.Locale

internal class EditRoomLocationCallback(
        private val etLat: EditText,
        private val etLng: EditText
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        // A null location leaves both fields unchanged; six decimals with a dot, e.g. 51.5 becomes
        // "51.500000", which Save parses in any locale.
        loc?.let {
            etLat.setText(String.format(Locale.US, "%.6f", it.latitude))
            etLng.setText(String.format(Locale.US, "%.6f", it.longitude))
        }
    }
}
