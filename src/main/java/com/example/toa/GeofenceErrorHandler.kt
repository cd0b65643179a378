package com.example.toa

/**
 * It holds no state, so one shared instance serves every caller.
 */
object GeofenceErrorHandler : (String) -> Unit {
    // Errors are ignored
    override fun invoke(error: String) {}
}
