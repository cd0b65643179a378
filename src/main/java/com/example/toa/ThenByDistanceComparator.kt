/*
 * Wraps a room comparator and breaks its ties by distanceMeters, with nearer rooms first.
 */
package com.example.toa

class ThenByDistanceComparator(private val comparator: Comparator<PrayerRoom>) : Comparator<PrayerRoom> {
    override fun compare(a: PrayerRoom, b: PrayerRoom): Int {
        val cmp = comparator.compare(a, b)
        return if (cmp != 0) cmp else compareValues(a.distanceMeters, b.distanceMeters)
    }
}
