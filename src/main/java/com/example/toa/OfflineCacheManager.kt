/*
 * Keeps a local copy of prayer rooms, prayer queues and broadcast history so the app can read them
 * without a network, working through three DAOs taken from ToaDatabase. Callers get one shared
 * instance from getInstance, which builds it lazily from the application context. Every public
 * method switches to Dispatchers.IO, maps or forwards its data to a DAO, and catches any
 * exception: reads then return an empty list and writes return nothing, so a failure only shows in
 * the log. Cached rows carry a write timestamp, and cleanupExpiredData removes old data using
 * cutoffs derived from the five-minute TTL and a seven-day window.
 */
package com.example.toa

import android.content.Context
import android.util.Log

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * OfflineCacheManager
 * Handles caching and offline data management
 * for prayer rooms, queues, and broadcast history.
 */
class OfflineCacheManager(private val context: Context) {

    companion object {
        private const val TAG = "OfflineCacheManager"

        // Time-to-live for cache validation (5 minutes in milliseconds)
        private const val CACHE_TTL_MILLIS = 5 * 60 * 1000L

        /**
         * Volatile makes a newly assigned instance visible to other threads before they reach the
         * lock, which the unlocked first check in getInstance depends on.
         */
        @Volatile
        private var instance: OfflineCacheManager? = null

        /**
         * Double-checked locking: the fast path reads without locking, and the second check inside
         * synchronized stops two threads that race on the first call from creating two instances.
         * The application context is stored instead of the caller's context, so the singleton does
         * not keep an Activity alive.
         */
        fun getInstance(context: Context): OfflineCacheManager {
            return instance ?: synchronized(this) {
                instance ?: OfflineCacheManager(context.applicationContext).also {
                    instance = it
                }
            }
        }
    }

    /**
     * The DAOs are fetched once at construction, and every method below uses these same objects.
     */
    private val database = ToaDatabase.getInstance(context)
    private val roomDao = database.prayerRoomDao()
    private val queueDao = database.prayerQueueDao()
    private val historyDao = database.broadcastHistoryDao()

    /**
     * Cache prayer rooms (bulk insert with TTL)
     */
    suspend fun cachePrayerRooms(rooms: List<PrayerRoom>) = withContext(Dispatchers.IO) {
        try {
            // One timestamp serves the whole batch, so every row written here gets the same
            // lastUpdated value.
            val now = System.currentTimeMillis()
            // A null address is stored as an empty string, and mosque and phone get fixed
            // placeholder values because PrayerRoom supplies neither.
            val entities = rooms.map { room ->
                PrayerRoomEntity(
                    id = room.id,
                    name = room.name,
                    address = room.address ?: "",
                    latitude = room.latitude,
                    longitude = room.longitude,
                    broadcastRadius = room.broadcastRadius,
                    mosque = null,
                    phone = "",
                    isActive = room.isActive,
                    lastUpdated = now
                )
            }
            roomDao.insertAll(entities)
            Log.d(TAG, "Cached ${entities.size} prayer rooms")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache prayer rooms", e)
        }
    }

    /**
     * Get all cached prayer rooms
     */
    suspend fun getCachedRooms(): List<PrayerRoomEntity> = withContext(Dispatchers.IO) {
        try {
            // On error this returns an empty list, which callers cannot tell apart from an empty
            // cache.
            roomDao.getAllRooms()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to retrieve cached rooms", e)
            emptyList()
        }
    }

    /**
     * Get cached rooms near the given position
     */
    suspend fun getCachedNearbyRooms(userLat: Double, userLon: Double): List<PrayerRoomEntity> = 
        withContext(Dispatchers.IO) {
            try {
                // Only the position is passed; which rooms count as nearby is decided entirely
                // inside the DAO query.
                roomDao.getNearbyRooms(userLat, userLon)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to retrieve nearby rooms from cache", e)
                emptyList()
            }
        }

    /**
     * Cache prayer queues of one room (PrayerQueue itself names no room)
     */
    suspend fun cachePrayerQueues(roomId: String, queues: List<PrayerQueue>) = withContext(Dispatchers.IO) {
        try {
            val now = System.currentTimeMillis()
            // The roomId argument is stamped on every queue. The iqomah time is the scheduled time
            // plus the delay in milliseconds; a 10-minute delay adds 600000.
            val entities = queues.map { queue ->
                PrayerQueueEntity(
                    id = queue.id,
                    roomId = roomId,
                    prayerType = queue.prayerName,
                    scheduledTime = queue.scheduledTime,
                    iqomahTime = queue.scheduledTime + (queue.iqomahDelayMinutes * 60 * 1000),
                    attendees = queue.attendeeCount,
                    broadcastUrl = null,
                    status = queue.status,
                    createdAt = queue.addedAt,
                    lastUpdated = now
                )
            }
            queueDao.insertAll(entities)
            Log.d(TAG, "Cached ${entities.size} prayer queues")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache prayer queues", e)
        }
    }

    /**
     * Get cached queues by room
     */
    suspend fun getCachedQueuesByRoom(roomId: String): List<PrayerQueueEntity> = 
        withContext(Dispatchers.IO) {
            try {
                queueDao.getQueuesByRoom(roomId)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to retrieve cached queues for room $roomId", e)
                emptyList()
            }
        }

    /**
     * Get live queues from cache
     */
    suspend fun getCachedLiveQueues(limit: Int = 10): List<PrayerQueueEntity> = 
        withContext(Dispatchers.IO) {
            try {
                // The limit defaults to 10. Which queues count as live, and in what order, is
                // decided by the DAO.
                queueDao.getLiveQueues(limit)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to retrieve live queues from cache", e)
                emptyList()
            }
        }

    /**
     * Record broadcast history
     */
    suspend fun recordBroadcast(
        roomId: String,
        prayerType: String,
        broadcastUrl: String,
        duration: Int,
        listeners: Int,
        quality: String
    ) = withContext(Dispatchers.IO) {
        try {
            // playedAt is the moment this record is written, not when the broadcast started.
            val historyEntity = BroadcastHistoryEntity(
                roomId = roomId,
                prayerType = prayerType,
                broadcastUrl = broadcastUrl,
                duration = duration,
                listenersCount = listeners,
                playedAt = System.currentTimeMillis(),
                quality = quality
            )
            historyDao.insertHistory(historyEntity)
            Log.d(TAG, "Recorded broadcast history for room $roomId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to record broadcast history", e)
        }
    }

    /**
     * Get recent broadcast history
     */
    suspend fun getRecentBroadcasts(limit: Int = 50): List<BroadcastHistoryEntity> = 
        withContext(Dispatchers.IO) {
            try {
                historyDao.getRecentBroadcasts(limit)
            } catch (e: Exception) {
                Log.e(TAG, "Failed to retrieve broadcast history", e)
                emptyList()
            }
        }

    /**
     * Clear expired cache data (older than TTL)
     */
    suspend fun cleanupExpiredData() = withContext(Dispatchers.IO) {
        try {
            // With a TTL of 300000 ms, a clock reading of 1000000000 gives a cutoff of 999700000.
            val cutoffTime = System.currentTimeMillis() - CACHE_TTL_MILLIS
            roomDao.deleteExpiredRooms(cutoffTime)
            queueDao.deleteExpiredQueues(cutoffTime)

            // Delete broadcast history older than 7 days
            val historyExpiredTime = System.currentTimeMillis() - (7 * 24 * 60 * 60 * 1000L)
            // The window is 604800000 ms. The L suffix keeps the multiplication in Long.
            historyDao.deleteOldBroadcasts(historyExpiredTime)

            Log.d(TAG, "Cleaned up expired cache data")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cleanup cache", e)
        }
    }

    /**
     * Clear all cache
     */
    suspend fun clearAllCache() = withContext(Dispatchers.IO) {
        try {
            // The tables are cleared in order. If one call throws, the tables after it are left
            // untouched, and the log still reports a single failure.
            roomDao.clearAll()
            queueDao.clearAll()
            historyDao.clearAll()
            Log.d(TAG, "Cleared all cache data")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear cache", e)
        }
    }
}
