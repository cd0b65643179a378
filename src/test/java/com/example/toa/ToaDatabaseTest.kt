/*
 * Builds an in-memory Room database and checks that the room, queue and broadcast-history DAOs
 * return what was written. Each DAO call runs inside runBlocking.
 */
package com.example.toa

import androidx.room.Room
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ToaDatabaseTest {
    /**
     * JUnit makes a new instance for each test, so each test gets an empty database, which close
     * releases afterwards.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ToaDatabase::class.java).build()

    @After fun close() = db.close()

    @Test fun roomDaoWritesAndReadsBack() = runBlocking {
        db.prayerRoomDao().insertRoom(PrayerRoomEntity("r1", "Hall", "Street 1", -6.2, 106.8, 500, null, null, true, 1000L))
        assertEquals("Hall", db.prayerRoomDao().getRoomById("r1")?.name)
        assertEquals(listOf("r1"), db.prayerRoomDao().getAllRooms().map { it.id })
    }

    @Test fun queueDaoWritesAndReadsBack() = runBlocking {
        val dao = db.prayerQueueDao()
        dao.insertAll(listOf(
            PrayerQueueEntity("q2", "r1", "Asr", 2000L, 2600L, 3, null, "waiting", 0L, 0L),
            PrayerQueueEntity("q1", "r1", "Dhuhr", 1000L, 1600L, 1, null, "waiting", 0L, 0L)))
        // q2 is inserted before q1. Reading q1 first therefore checks that the DAO sorts its
        // result rather than keeping insert order.
        assertEquals(listOf("q1", "q2"), dao.getQueuesByRoom("r1").map { it.id })
        dao.deleteExpiredQueues(2000L)
        // With a cut-off of 2000, the test expects q1 (times 1000 and 1600) to be removed and q2
        // (times 2000 and 2600) to stay.
        assertEquals(listOf("q2"), dao.getLiveQueues().map { it.id })
    }

    @Test fun historyDaoWritesAndReadsBack() = runBlocking {
        val dao = db.broadcastHistoryDao()
        dao.insertHistory(BroadcastHistoryEntity(roomId = "r1", prayerType = "live", broadcastUrl = "", duration = 60, listenersCount = 2, playedAt = 5L, quality = "opus"))
        assertEquals(listOf(60), dao.getRoomBroadcasts("r1").map { it.duration })
    }
}
