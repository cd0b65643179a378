package com.example.toa

/** Primary sort key: ascending raw distance. Missing distance → [Float.MAX_VALUE]. */
class DistanceFirstComparator : Comparator<Pair<PrayerRoom, Float?>> {
    /**
     * Unknown distances sort after all known ones, e.g. 120f before null.
     */
    override fun compare(a: Pair<PrayerRoom, Float?>, b: Pair<PrayerRoom, Float?>): Int =
        (a.second ?: Float.MAX_VALUE).compareTo(b.second ?: Float.MAX_VALUE)
}
