/*
 * Fills the latitude and longitude fields from a location fix and keeps it as the fragment's
 * currentLocation. When the fix is null it reports GPS as unavailable and leaves the fields
 * unchanged.
 */
package com.example.toa

import android.location.Location
import android.widget.EditText
import java.util.Locale

internal class RegisterRoomLocationCallback(
        private val fragment: BroadcastFragment,
        private val etLat: EditText,
        private val etLng: EditText
) : (Location?) -> Unit {
    override fun invoke(loc: Location?) {
        if (loc != null) {
            fragment.currentLocation = loc
            // Locale.US keeps a dot as the decimal separator; for example, 48.8566 becomes
            // "48.856600".
            etLat.setText(String.format(Locale.US, "%.6f", loc.latitude))
            etLng.setText(String.format(Locale.US, "%.6f", loc.longitude))
            fragment.tvBroadcastStatus.text = "✓ Location loaded from GPS"
        } else {
            fragment.tvBroadcastStatus.text = "GPS location unavailable"
        }
    }
}
