package com.example.toa

/** Wraps [previous] and falls back to case-sensitive name sort as a tie-breaker. */
class RoomNameTieBreaker(
    private val previous: Comparator<Pair<PrayerRoom, Float?>>
) : Comparator<Pair<PrayerRoom, Float?>> {
    override fun compare(a: Pair<PrayerRoom, Float?>, b: Pair<PrayerRoom, Float?>): Int {
        val d = previous.compare(a, b)
        // Consulted only on a tie; case-sensitive, so "Zion" sorts before "alpha".
        return if (d != 0) d else a.first.name.compareTo(b.first.name)
    }
}
