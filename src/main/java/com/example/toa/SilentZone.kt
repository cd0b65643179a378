package com.example.toa

import android.content.Context
import android.location.Location
import android.util.Log

import com.google.android.gms.location.LocationServices
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Silent-zone helpers — a room may set `silentRadius` (metres, 0 = off).
 * Inside the radius, broadcast announcements use a notification-only form
 * instead of the regular broadcast-start notification.
 *
 * The distance is computed on the receiving device from its own location.
 */
object SilentZone {

    private const val TAG = "SilentZone"

    /** Silent radius in metres set on [roomSnap], or 0 when none is set. */
    fun radiusOf(roomSnap: DataSnapshot): Int =
        roomSnap.child("silentRadius").getValue(Long::class.java)?.toInt() ?: 0

    /** Returns true when ([lat], [lng]) lies within the room's silent radius.
     *  Always false when the room has no radius or no coordinates. */
    fun isInside(roomSnap: DataSnapshot, lat: Double, lng: Double): Boolean {
        val radius = radiusOf(roomSnap)
        // Zero or negative radius means the zone is off.
        if (radius <= 0) return false
        // Missing coordinates give false instead of measuring from 0,0.
        val rLat = roomSnap.child("latitude").getValue(Double::class.java) ?: return false
        val rLng = roomSnap.child("longitude").getValue(Double::class.java) ?: return false
        // distanceBetween writes metres into element 0; bearings are not requested, so one slot
        // suffices.
        val out = FloatArray(1).also { Location.distanceBetween(lat, lng, rLat, rLng, it) }
        // Inclusive: exactly radius metres counts as inside, e.g. 50.0 with radius 50.
        return out[0] <= radius
    }

    /**
     * When [lat]/[lng] is supplied AND the device is inside the silent zone
     * of the room, posts a notification-only announcement. Otherwise
     * delegates to [NotificationHelper.notifyBroadcastStart].
     */
    fun announce(
        ctx: Context,
        roomSnap: DataSnapshot,
        lat: Double?,
        lng: Double?,
        roomId: String,
        roomName: String
    ) {
        // Without a device position the regular broadcast notification is used.
        if (lat != null && lng != null && isInside(roomSnap, lat, lng)) {
            NotificationHelper.showBroadcastNotificationOnly(
                ctx, roomId, roomName,
                "\uD83D\uDD07 $roomName is broadcasting",
                "You're inside the room's silent zone — tap to listen anyway"
            )
        } else {
            NotificationHelper.notifyBroadcastStart(ctx, roomId, roomName)
        }
    }

    /**
     * Reads the room from the database, asks
     * `FusedLocationProviderClient.lastLocation`, and reports via
     * [onResult] whether the device is inside the silent zone. A failure
     * of any kind degrades to "outside zone".
     */
    fun check(ctx: Context, roomId: String, onResult: (Boolean) -> Unit) {
        Firebase.database.reference.child("prayerRooms/$roomId").get()
            .addOnSuccessListener { snap ->
                val radius = radiusOf(snap)
                // With no radius the location lookup is skipped; every path calls onResult exactly
                // once.
                if (radius <= 0) { onResult(false); return@addOnSuccessListener }
                try {
                    // Throws SecurityException when location permission is not granted.
                    val provider = LocationServices.getFusedLocationProviderClient(ctx)
                    provider.lastLocation
                        .addOnSuccessListener { loc ->
                            val inside = loc != null && isInside(snap, loc.latitude, loc.longitude)
                            onResult(inside)
                        }
                        .addOnFailureListener { onResult(false) }
                } catch (_: SecurityException) {
                    Log.d(TAG, "No location permission — treating as outside")
                    onResult(false)
                }
            }
            .addOnFailureListener { e ->
                Log.w(TAG, "Could not read $roomId — treating as outside: ${e.message}")
                onResult(false)
            }
    }
}
