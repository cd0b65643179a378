/*
 * Wraps a room comparator and breaks its ties by putting active rooms before inactive ones.
 */
package com.example.toa

class ThenByActiveDescendingComparator(private val comparator: Comparator<PrayerRoom>) : Comparator<PrayerRoom> {
    override fun compare(a: PrayerRoom, b: PrayerRoom): Int {
        val cmp = comparator.compare(a, b)
        return if (cmp != 0) cmp else compareValues(b.isActive, a.isActive)
    }
}
