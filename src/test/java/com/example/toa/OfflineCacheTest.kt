/*
 * Checks the room and queue cache of the OfflineCacheManager singleton, cleared first so that
 * earlier tests leave nothing behind. runBlocking lets the test call its suspend functions. Rooms
 * come back far before near, the reverse of insertion. Nearby rooms are only those whose radius
 * covers the given point. A queue's iqomah time is its scheduled time plus the delay: 2000 + 10 ×
 * 60 000 = 602 000 ms.
 */
package com.example.toa

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OfflineCacheTest {
    @Test fun roomsAndQueuesAreKeptAndNearbyRoomsCoverTheUserWithinTheirRadiusInMetres() = runBlocking {
        val cache = OfflineCacheManager.getInstance(RuntimeEnvironment.getApplication())
        cache.clearAllCache()
        // 0.003° is about 330 m, 0.01° about 1.1 km: only the first room's 500 m reaches the user.
        cache.cachePrayerRooms(listOf(PrayerRoom(id = "near", name = "Near", latitude = -6.203, longitude = 106.8, isActive = true),
            PrayerRoom(id = "far", name = "Far", latitude = -6.21, longitude = 106.8, isActive = true)))
        cache.cachePrayerQueues("near", listOf(PrayerQueue(id = "q1", prayerName = "Asr", scheduledTime = 2000L, iqomahDelayMinutes = 10)))
        assertEquals(listOf("far", "near"), cache.getCachedRooms().map { it.id })
        assertEquals(listOf("near"), cache.getCachedNearbyRooms(-6.2, 106.8).map { it.id })
        assertEquals(listOf(602_000L), cache.getCachedLiveQueues().map { it.iqomahTime })
        // Offline, a room's queue is found by its room.
        assertEquals(listOf("q1"), cache.getCachedQueuesByRoom("near").map { it.id })
    }
}
