/*
 * Declares Room queries over the prayer_queues table. Every read returns rows sorted by
 * scheduledTime, earliest first, and both inserts overwrite any row with a conflicting key.
 * Deletes either empty the table or remove rows by time.
 */
package com.example.toa

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface PrayerQueueDao {
    
    /**
     * Returns the earliest-scheduled rows whether or not their time has passed, at most 10 with
     * the default limit.
     */
    @Query("SELECT * FROM prayer_queues ORDER BY scheduledTime ASC LIMIT :limit")
    suspend fun getLiveQueues(limit: Int = 10): List<PrayerQueueEntity>
    
    @Query("SELECT * FROM prayer_queues WHERE roomId = :roomId ORDER BY scheduledTime ASC")
    suspend fun getQueuesByRoom(roomId: String): List<PrayerQueueEntity>
    
    @Query("SELECT * FROM prayer_queues WHERE prayerType IN (:prayerTypes) ORDER BY scheduledTime ASC")
    suspend fun getQueuesByType(prayerTypes: List<String>): List<PrayerQueueEntity>
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertAll(queues: List<PrayerQueueEntity>)
    
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertQueue(queue: PrayerQueueEntity)
    
    @Query("DELETE FROM prayer_queues")
    suspend fun clearAll()
    
    /**
     * The comparison is strict, so a row scheduled exactly at cutoffTime is kept.
     */
    @Query("DELETE FROM prayer_queues WHERE scheduledTime < :cutoffTime")
    suspend fun deleteExpiredQueues(cutoffTime: Long)
}
