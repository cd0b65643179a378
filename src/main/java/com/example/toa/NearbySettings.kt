/*
 * Keeps the nearby filter radius, in meters, as a float in private shared preferences. Reads fall
 * back to 500 until a value is saved.
 */
package com.example.toa

import android.content.Context

/** Simple shared preferences for user filter settings like nearby radius. */
object NearbySettings {
    private const val PREFS = "toa_prefs"
    private const val KEY = "filter_radius"
    const val DEFAULT_METERS = 500f

    fun get(ctx: Context): Float {
        val prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return prefs.getFloat(KEY, DEFAULT_METERS)
    }

    fun set(ctx: Context, meters: Float) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putFloat(KEY, meters).apply()
    }
}
