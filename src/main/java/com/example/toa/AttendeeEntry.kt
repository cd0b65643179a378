package com.example.toa

/** An attendee with their walking time in minutes and join time. */
data class AttendeeEntry(
    val uid: String = "",
    val displayName: String = "",
    val walkingMinutes: Int = 5,
    val joinedAt: Long = 0L
)
