/*
 * Room data-access interface for the broadcast_history table: it inserts rows, reads the newest
 * rows overall or for one room ordered by playedAt, and deletes rows by age or all at once.
 */
package com.example.toa

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query

@Dao
interface BroadcastHistoryDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertHistory(history: BroadcastHistoryEntity)
    
    @Query("SELECT * FROM broadcast_history ORDER BY playedAt DESC LIMIT :limit")
    suspend fun getRecentBroadcasts(limit: Int = 50): List<BroadcastHistoryEntity>
    
    @Query("SELECT * FROM broadcast_history WHERE roomId = :roomId ORDER BY playedAt DESC LIMIT :limit")
    suspend fun getRoomBroadcasts(roomId: String, limit: Int = 20): List<BroadcastHistoryEntity>
    
    /**
     * Only rows strictly older than cutoffTime are removed; a row played exactly at the cutoff
     * stays.
     */
    @Query("DELETE FROM broadcast_history WHERE playedAt < :cutoffTime")
    suspend fun deleteOldBroadcasts(cutoffTime: Long)
    
    @Query("DELETE FROM broadcast_history")
    suspend fun clearAll()
}
