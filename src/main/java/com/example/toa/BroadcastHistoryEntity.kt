package com.example.toa

import androidx.room.Entity
import androidx.room.PrimaryKey

// Broadcast History Entity
@Entity(tableName = "broadcast_history")
data class BroadcastHistoryEntity(
    @PrimaryKey(autoGenerate = true) val id: Int = 0,
    val roomId: String,
    val prayerType: String,
    val broadcastUrl: String,
    val duration: Int,
    val listenersCount: Int,
    val playedAt: Long,
    val quality: String
)
