package com.example.toa

import kotlin.Pair
import kotlin.comparisons.compareValues

class ThenByScheduledTimeComparator<T>(
    private val thenBy: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Scheduled time only breaks ties left by thenBy. Among equal ranks, earlier entries sort
        // first.
        var cmp = thenBy.compare(a, b)
        if (cmp == 0) {
            val aTime = ((a as Pair<*, *>).second as PrayerQueue).scheduledTime
            val bTime = ((b as Pair<*, *>).second as PrayerQueue).scheduledTime
            cmp = compareValues(aTime, bTime)
        }
        return cmp
    }
}
