/*
 * Checks that GeofenceManager passes location fixes to the callback given to startLocationUpdates,
 * ranks rooms by distance from the last fix, and keeps one subscription at a time. Three rooms lie
 * due north of the device. A fix is simulated, then the main looper is idled so the callback runs.
 */
package com.example.toa

import android.location.Location
import android.location.LocationManager
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GeofenceManagerTest {
    @Test fun locationUpdatesGiveTheNearbyRoomsNearestFirst() {
        val app = RuntimeEnvironment.getApplication()
        val geofence = GeofenceManager(app)
        // 0.001 degrees of latitude is about 111 m; radii of 50 m keep the user outside every zone.
        geofence.setRooms(listOf(0.02 to "far", 0.001 to "near", 0.005 to "mid").map { (north, id) ->
            PrayerRoom(id, id, "", -6.2 + north, 106.8, broadcastRadius = 50)
        })
        val heard = mutableListOf<Location>()
        geofence.startLocationUpdates(onLocationUpdate = { heard += it }, onError = {})
        val here = Location(LocationManager.GPS_PROVIDER).apply { latitude = -6.2; longitude = 106.8; time = 1L }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(here)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(here), heard)
        // From -6.2, "near" is about 111 m, "mid" about 555 m and "far" about 2.2 km away, so a
        // 1000 m limit drops "far" and sorts the rest nearest first.
        assertEquals(listOf("near", "mid"), geofence.getNearbyRooms(1000).map { it.first.id })
        // A second start replaces the first subscription; stopped updates hear no more.
        val again = mutableListOf<Location>()
        geofence.startLocationUpdates(onLocationUpdate = { again += it }, onError = {})
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(here).apply { latitude = -6.19 })
        shadowOf(Looper.getMainLooper()).idle()
        // The -6.19 fix reaches only the second callback, while the first still holds its single
        // fix.
        assertEquals(1 to 1, heard.size to again.size)
        geofence.stopLocationUpdates()
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(Location(here).apply { latitude = -6.18 })
        shadowOf(Looper.getMainLooper()).idle()
        // After stopLocationUpdates the -6.18 fix reaches neither callback.
        assertEquals(1 to 1, heard.size to again.size)
    }
}
