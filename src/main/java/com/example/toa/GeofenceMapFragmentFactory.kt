package com.example.toa

// Supplies a new GeofenceMapFragment on each call.
internal object GeofenceMapFragmentFactory : () -> GeofenceMapFragment {
    /**
     * Returns a fresh instance on every call, so callers never share one.
     */
    override fun invoke(): GeofenceMapFragment = GeofenceMapFragment()
}
