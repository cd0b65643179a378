package com.example.toa

class ThenByScheduledTimeComparator<T>(
    private val comparator: Comparator<T>
) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Scheduled time only breaks ties left by comparator. Among equal ranks, earlier entries sort
        // first.
        var cmp = comparator.compare(a, b)
        if (cmp == 0) {
            val aTime = ((a as Pair<*, *>).second as PrayerQueue).scheduledTime
            val bTime = ((b as Pair<*, *>).second as PrayerQueue).scheduledTime
            cmp = compareValues(aTime, bTime)
        }
        return cmp
    }
}
