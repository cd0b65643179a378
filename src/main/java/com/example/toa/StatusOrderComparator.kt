package com.example.toa

import kotlin.comparisons.compareValues
import kotlin.Pair

/**
 * Sorts Pair elements by their PrayerQueue status. Ongoing and iqomah come first, then pending,
 * then any other status. Equal ranks compare as 0.
 */
class StatusOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aStatus = ((a as Pair<*, *>).second as PrayerQueue).status
        val compareBy = when (aStatus) {
            "ongoing", "iqomah" -> 0
            "pending"           -> 1
            else                -> 2
        }
        val bStatus = ((b as Pair<*, *>).second as PrayerQueue).status
        val compareBy1 = when (bStatus) {
            "ongoing", "iqomah" -> 0
            "pending"           -> 1
            else                -> 2
        }
        return compareValues(compareBy, compareBy1)
    }
}
