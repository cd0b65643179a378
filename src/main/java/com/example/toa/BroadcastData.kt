/*
 * Holds one broadcast record; every field has a default value.
 */
package com.example.toa

data class BroadcastData(
    val prayer_room: String = "",
    val timestamp: Long = System.currentTimeMillis(),
    val audio_url: String = "",
    val duration: Long = 0L,
    val status: String = "active"
)
