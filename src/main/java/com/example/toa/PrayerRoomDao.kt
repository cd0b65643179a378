package com.example.toa

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PrayerRoomDao {
    @Query("SELECT * FROM prayer_rooms WHERE isActive = 1 ORDER BY id ASC")
    suspend fun getAllRooms(): List<PrayerRoomEntity>

    @Query("SELECT * FROM prayer_rooms WHERE id = :roomId")
    suspend fun getRoomById(roomId: String): PrayerRoomEntity?

    @Query("""
        SELECT * FROM prayer_rooms 
        WHERE latitude BETWEEN :userLat - (broadcastRadius/111000.0) AND :userLat + (broadcastRadius/111000.0)
        AND longitude BETWEEN :userLon - (broadcastRadius/111000.0) AND :userLon + (broadcastRadius/111000.0)
        AND isActive = 1
        ORDER BY id ASC
    """)
    /**
     * This is a square box, not a circle: broadcastRadius (metres)/111000.0 is used in degrees for
     * both latitude and longitude. For example, a radius of 222 m gives ±0.002 degrees each way.
     */
    suspend fun getNearbyRooms(userLat: Double, userLon: Double): List<PrayerRoomEntity>

    /**
     * REPLACE deletes the row that has the same id before inserting, so the newest copy wins.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(rooms: List<PrayerRoomEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertRoom(room: PrayerRoomEntity)

    /**
     * The caller picks the cutoff, and per-row cachedTTL is not consulted.
     */
    @Query("DELETE FROM prayer_rooms WHERE lastUpdated < :cutoffTime")
    suspend fun deleteExpiredRooms(cutoffTime: Long)

    @Query("DELETE FROM prayer_rooms")
    suspend fun clearAll()
}
