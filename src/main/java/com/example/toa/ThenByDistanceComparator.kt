package com.example.toa

class ThenByDistanceComparator(private val comparator: Comparator<PrayerRoom>) : Comparator<PrayerRoom> {
    override fun compare(a: PrayerRoom, b: PrayerRoom): Int {
        val r1 = comparator.compare(a, b)
        // Distance only breaks ties, and the nearer room comes first.
        return if (r1 != 0) r1 else compareValues(a.distanceMeters, b.distanceMeters)
    }
}
