// Host stand-in for Google Play services' fused location provider. The served
// play-services-location asks the Play services app, which Robolectric lacks, so every task fails
// (ApiException 17). This Robolectric shadow, registered in src/test/resources/robolectric.properties,
// answers the members the app calls from the platform's LocationManager instead, where a run sets the
// location (ShadowLocationManager.simulateLocation or setLastKnownLocation): the last location, the
// current location, and updates delivered to the callback until removed.
package com.google.android.gms.location

import android.content.Context
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.google.android.gms.tasks.CancellationToken
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

// zzbp is the client that LocationServices.getFusedLocationProviderClient builds in 21.0.1.
@Implements(className = "com.google.android.gms.internal.location.zzbp")
class ShadowFusedLocationProviderClient {
    private val manager = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val listeners = HashMap<LocationCallback, LocationListener>()

    // The newest fix of any provider, as fused location merges them; null while none is known.
    @Implementation
    fun getLastLocation(): Task<Location> =
        Tasks.forResult(manager.allProviders.mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time })

    @Implementation
    fun getCurrentLocation(priority: Int, token: CancellationToken?): Task<Location> = getLastLocation()

    // The passive provider hears every fix that any provider gets.
    @Implementation
    fun requestLocationUpdates(request: LocationRequest, callback: LocationCallback, looper: Looper?): Task<Void> {
        removeLocationUpdates(callback)
        val listener = LocationListener { callback.onLocationResult(LocationResult.create(listOf(it))) }
        listeners[callback] = listener
        manager.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 0L, 0f, listener, looper ?: Looper.myLooper() ?: Looper.getMainLooper())
        return Tasks.forResult(null)
    }

    @Implementation
    fun removeLocationUpdates(callback: LocationCallback): Task<Void> {
        listeners.remove(callback)?.let { manager.removeUpdates(it) }
        return Tasks.forResult(null)
    }
}
