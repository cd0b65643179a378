/*
 * Defines the Room table prayer_queues, one row per queue, keyed by a string id and tied to a room
 * by roomId.
 */
package com.example.toa

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room maps each constructor property to a column of this table.
 */
@Entity(tableName = "prayer_queues")
data class PrayerQueueEntity(
    @PrimaryKey val id: String,
    val roomId: String,
    val prayerType: String,
    val scheduledTime: Long,
    val iqomahTime: Long,
    val attendees: Int,
    val broadcastUrl: String?,
    val status: String,
    val createdAt: Long,
    val lastUpdated: Long
)
