/*
 * Hands out one lazily built Room database per process, from which callers reach the three DAOs
 * through getInstance(context).
 */
package com.example.toa

import android.content.Context

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

/**
 * Single Room database for the app: cached prayer rooms, the prayer queue
 * and broadcast history. Schema changes fall back to destructive migration.
 */
@Database(
    entities = [
        PrayerRoomEntity::class,
        PrayerQueueEntity::class,
        BroadcastHistoryEntity::class
    ],
    version = 4,
    exportSchema = false
)
abstract class ToaDatabase : RoomDatabase() {
    abstract fun prayerRoomDao(): PrayerRoomDao
    abstract fun prayerQueueDao(): PrayerQueueDao
    abstract fun broadcastHistoryDao(): BroadcastHistoryDao

    companion object {
        /**
         * Volatile so that an instance published by one thread is seen by other threads reading it
         * outside the lock.
         */
        @Volatile private var INSTANCE: ToaDatabase? = null

        /**
         * Double-checked locking: the outer check skips the lock once the database exists, and the
         * inner check stops two threads that both saw null from building it twice.
         */
        fun getInstance(context: Context): ToaDatabase =
            INSTANCE ?: synchronized(this) {
                // Built from the application context, so the long-lived singleton does not hold on
                // to an Activity.
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    ToaDatabase::class.java,
                    "toa_database"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { INSTANCE = it }
            }
    }
}
