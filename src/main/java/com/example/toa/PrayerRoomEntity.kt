/*
 * Defines the Room table prayer_rooms that PrayerRoomDao reads and writes, one row per room keyed
 * by a string id.
 */
package com.example.toa

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * cachedTTL defaults to 300000 when not passed; the DAO filters on isActive and deletes rows whose
 * lastUpdated is before a cutoff.
 */
@Entity(tableName = "prayer_rooms")
data class PrayerRoomEntity(
    @PrimaryKey val id: String,
    val name: String,
    val address: String,
    val latitude: Double,
    val longitude: Double,
    val broadcastRadius: Int,
    val mosque: String?,
    val phone: String?,
    val isActive: Boolean,
    val lastUpdated: Long,
    val cachedTTL: Int = 5 * 60 * 1000 // 5 minutes
)
