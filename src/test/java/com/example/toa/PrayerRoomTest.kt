/*
 * Robolectric tests write rooms to the Realtime Database, read them back through
 * PrayerRoom.fromSnapshot, and push them through OfflineCacheManager. readRooms does one get on
 * prayerRooms, maps every child and idles the main looper so the success listener has run before
 * it returns. The first test checks field mapping and defaults; the second checks what the offline
 * cache stores for each room.
 */
package com.example.toa

import android.os.Looper
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PrayerRoomTest {
    private val rooms = Firebase.database.reference.child("prayerRooms")

    /**
     * Returns an empty list if the read fails or its listener has not run.
     */
    private fun readRooms(): List<PrayerRoom> {
        var read = emptyList<PrayerRoom>()
        rooms.get().addOnSuccessListener { snap -> read = snap.children.map { PrayerRoom.fromSnapshot(it) } }
        shadowOf(Looper.getMainLooper()).idle()
        return read
    }

    /**
     * r1 carries an int longitude and fajrAngle, expected as 106.0 and 20.0; isActive is expected
     * true from webrtc while currentBroadcast is false.
     */
    @Test fun roomIsReadFromTheDatabase() {
        // Whole numbers come back from the server as Long, and are read as Double where a Double is asked for.
        rooms.child("r1").setValue(mapOf("name" to "Hall", "address" to "Street 1", "latitude" to -6.2, "longitude" to 106,
            "broadcastRadius" to 300, "admin" to "a1", "admins" to mapOf("a2" to true), "access" to "members",
            "members" to mapOf("m1" to true), "currentBroadcast" to mapOf("isActive" to false),
            "webrtc" to mapOf("isActive" to true), "fajrAngle" to 20))
        // Creates r2 with only an address, so everything else comes from defaults, including the
        // name "Unknown Room".
        rooms.child("r2/address").setValue("Lane 2")
        assertEquals(listOf(
            PrayerRoom("r1", "Hall", "Street 1", -6.2, 106.0, 300, isActive = true, admin = "a1", admins = mapOf("a2" to true),
                access = "members", members = mapOf("m1" to true), fajrAngle = 20.0),
            PrayerRoom("r2", "Unknown Room", "Lane 2")), readRooms())
    }

    @Test fun roomsAreCachedOfflineAndReadBack() = runBlocking {
        // Setting the whole prayerRooms node replaces any rooms left over from other tests.
        rooms.setValue(mapOf(
            "r1" to mapOf("name" to "Hall", "address" to "Street 1", "latitude" to -6.2, "longitude" to 106.8, "broadcastRadius" to 300,
                "webrtc" to mapOf("isActive" to true)),
            "r2" to mapOf("name" to "Annex", "currentBroadcast" to mapOf("isActive" to true))))
        val cache = OfflineCacheManager(RuntimeEnvironment.getApplication())
        // Cleared first so only these two rooms are read back.
        cache.clearAllCache()
        cache.cachePrayerRooms(readRooms())
        // lastUpdated is zeroed on both sides so the caching time does not matter; r2 gets an
        // empty address, 0.0 coordinates and radius 500, and its ninth value is true through
        // currentBroadcast, as r1's is through webrtc.
        assertEquals(listOf(PrayerRoomEntity("r1", "Hall", "Street 1", -6.2, 106.8, 300, null, "", true, 0L),
            PrayerRoomEntity("r2", "Annex", "", 0.0, 0.0, 500, null, "", true, 0L)),
            cache.getCachedRooms().map { it.copy(lastUpdated = 0L) })
    }
}
