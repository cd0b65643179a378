/*
 * Location callback that stores non-null fixes accepted by RoomsFragment.isLocationValid on the
 * activity and in RoomsFragment.lastKnownLocation.
 */
package com.example.toa

import android.location.Location
import android.util.Log

class UpdateCurrentLocationCallback(private val activity: MainTabActivity) : (Location?) -> Unit {
    override fun invoke(cur: Location?) {
        // Null or rejected fixes change nothing, so both previous values stay.
        if (cur != null && RoomsFragment.isLocationValid(cur)) {
            activity.currentLocation = cur
            RoomsFragment.lastKnownLocation = cur
            Log.d("MainTabActivity", "CurrentLocation obtained: ${cur.latitude}, ${cur.longitude}")
        }
    }
}
