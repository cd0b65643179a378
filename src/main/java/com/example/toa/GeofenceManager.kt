/*
 * Tracks the device through the fused location provider and works out which prayer rooms it is
 * inside, raising enter and exit events when that set changes. startLocationUpdates registers one
 * callback, and each accurate reading updates currentLocation and runs checkGeofences.
 * checkGeofences compares the rooms the device is now in with insideRoomIds, the state kept
 * between readings. Entries and exits pass the room id to TopicSubscriptionManager and then call
 * the public hooks.
 */
package com.example.toa

import android.content.Context
import android.location.Location
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

class GeofenceManager(private val context: Context) {

    private val fusedLocationClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
    private var currentLocation: Location? = null
    private var prayerRooms: List<PrayerRoom> = emptyList()
    private var locationCallback: LocationCallback? = null

    // Hardcoded default rooms (used as fallback when no rooms are supplied)
    private val defaultRooms = listOf(
        PrayerRoom("room_1", "Main Prayer Room", "", 37.7749, -122.4194, 500, 10),
        PrayerRoom("room_2", "East Side Prayer Room", "", 37.7849, -122.4094, 500, 10)
    )

    var onGeofenceEnter: ((PrayerRoom) -> Unit)? = null
    var onGeofenceExit: ((PrayerRoom) -> Unit)? = null

    /**
     * Holds the ids of rooms the device was in at the last accurate reading. It survives setRooms,
     * so an id missing from a new room list counts as an exit on the next reading.
     */
    private val insideRoomIds = mutableSetOf<String>()

    init {
        prayerRooms = defaultRooms
    }

    /**
     * Updates the list of rooms from an external source.
     */
    fun setRooms(rooms: List<PrayerRoom>) {
        // An empty list never clears the rooms; it restores the two default rooms instead.
        prayerRooms = rooms.ifEmpty { defaultRooms }
    }

    fun setupGeofences(rooms: List<PrayerRoom>, currentLoc: Location?) {
        setRooms(rooms)
        currentLocation = currentLoc
        // With empty handlers, errors on this path are dropped, and any earlier subscription is
        // replaced.
        startLocationUpdates(onLocationUpdate = {}, onError = {})
    }

    fun startLocationUpdates(
        onLocationUpdate: (Location) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            // Asks for an update about every 30 s, but accepts them as often as every 10 s.
            val locationRequest = LocationRequest.Builder(
                Priority.PRIORITY_BALANCED_POWER_ACCURACY,
                30000 // 30 seconds
            ).setMinUpdateIntervalMillis(10000) // minimum 10 seconds
                .build()

            // One subscription at a time: the previous callback would go on hearing updates.
            locationCallback?.let { fusedLocationClient.removeLocationUpdates(it) }
            locationCallback = object : LocationCallback() {
                override fun onLocationResult(locationResult: LocationResult) {
                    locationResult.locations.forEach { location ->
                        // Skip low accuracy readings
                        if (location.accuracy > 50f) {
                            return@forEach
                        }
                        currentLocation = location
                        onLocationUpdate(location)
                        checkGeofences(location)
                    }
                }
            }

            fusedLocationClient.requestLocationUpdates(
                locationRequest,
                locationCallback!!,
                null
            )
        } catch (e: Exception) {
            onError("Location error: ${e.message}")
        }
    }

    private fun checkGeofences(location: Location) {
        val nowInsideIds = mutableSetOf<String>()
        
        prayerRooms.forEach { room ->
            if (room.id.isBlank()) return@forEach
            
            val distance = FloatArray(1)
            Location.distanceBetween(
                location.latitude, location.longitude,
                room.latitude, room.longitude,
                distance
            )
            
            // A room the device is already in is kept until the distance goes past the radius plus
            // 50 m. With a 500 m radius, a reading at 520 m keeps an inside room but does not
            // enter an outside one.
            val effectiveRadius = if (room.id in insideRoomIds) {
                room.broadcastRadius + EXIT_HYSTERESIS_METERS
            } else {
                room.broadcastRadius.toFloat()
            }
            
            if (distance[0] <= effectiveRadius) {
                nowInsideIds.add(room.id)
            }
        }
        
        // Detect exits
        val exitedRoomIds = insideRoomIds - nowInsideIds
        // The unsubscribe call runs for every exited id, but the exit hook fires only if that room
        // is still in the current list.
        exitedRoomIds.forEach { roomId ->
            insideRoomIds.remove(roomId)
            TopicSubscriptionManager.unsubscribe(context, roomId)
            prayerRooms.find { it.id == roomId }?.let { room ->
                onGeofenceExit?.invoke(room)
            }
        }
        
        // Detect entries
        prayerRooms.forEach { room ->
            if (room.id in nowInsideIds && room.id !in insideRoomIds) {
                insideRoomIds.add(room.id)
                onUserEnteredGeofence(room)
            }
        }
    }

    private fun onUserEnteredGeofence(room: PrayerRoom) {
        TopicSubscriptionManager.subscribe(context, room.id)
        onGeofenceEnter?.invoke(room)
    }

    fun getNearbyRooms(maxDistanceMeters: Int = 2000): List<Pair<PrayerRoom, Float>> {
        // Returns nothing until a location has been passed to setupGeofences or an accurate
        // reading has arrived. Unlike checkGeofences, this does not skip rooms with blank ids, and
        // results are sorted nearest first.
        val loc = currentLocation ?: return emptyList()
        return prayerRooms.mapNotNull { room ->
            val distance = FloatArray(1)
            Location.distanceBetween(
                loc.latitude, loc.longitude,
                room.latitude, room.longitude,
                distance
            )
            if (distance[0] <= maxDistanceMeters) room to distance[0]
            else null
        }.sortedBy { it.second }
    }

    fun stopLocationUpdates() {
        locationCallback?.let {
            fusedLocationClient.removeLocationUpdates(it)
        }
        // insideRoomIds is kept, so a restart carries on from the old inside state.
        locationCallback = null
    }

    companion object {
        private const val EXIT_HYSTERESIS_METERS = 50f
    }
}
