/*
 * Orders pairs whose second value is a PrayerQueue by status: ongoing and iqomah first, pending
 * next, anything else last. Example: pending against iqomah compares rank 1 with rank 0, giving a
 * positive result, so iqomah sorts first. Equal ranks return 0.
 */
package com.example.toa

class StatusOrderComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        val aStatus = ((a as Pair<*, *>).second as PrayerQueue).status
        val aRank = when (aStatus) {
            "ongoing", "iqomah" -> 0
            "pending"           -> 1
            else                -> 2
        }
        val bStatus = ((b as Pair<*, *>).second as PrayerQueue).status
        val bRank = when (bStatus) {
            "ongoing", "iqomah" -> 0
            "pending"           -> 1
            else                -> 2
        }
        return compareValues(aRank, bRank)
    }
}
