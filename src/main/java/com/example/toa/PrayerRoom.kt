package com.example.toa

import com.google.firebase.database.DataSnapshot

/**
 * distanceMeters is a constructor var, so it takes part in equals, hashCode and copy.
 */
data class PrayerRoom(
    val id: String = "",
    val name: String = "",
    val address: String = "",
    val latitude: Double = 0.0,
    val longitude: Double = 0.0,
    val broadcastRadius: Int = 500,
    val broadcastStartRadius: Int = 10,
    val isActive: Boolean = false,
    val broadcastId: String = "",
    val admin: String = "",
    val admins: Map<String, Boolean> = emptyMap(),
    val broadcastPolicy: String = "admin_only",
    val queuePolicy: String = "admin_only",
    val queueRadius: Int = 0,
    // disabledUntil == 0 means indefinite; > 0 is the epoch-millis
    // timestamp at which the disable lifts.
    val isDisabled: Boolean = false,
    val disabledUntil: Long = 0L,
    val disabledReason: String = "",
    // announcementExpiry <= 0 => no expiry.
    val announcement: String = "",
    val announcementExpiry: Long = 0L,
    val prayerCalcMethod: String = "MWL",
    val fajrAngle: Double = 18.0,
    val ishaAngle: Double = 17.0,
    val ishaMinutesAfterMaghrib: Int = 0,
    val maghribAngle: Double = 0.833,
    val asrShadowFactor: Double = 1.0,
    val elevationMeters: Double = 0.0,
    val autoQueueFromPrayerTimes: Boolean = false,
    val access: String = "public",
    val members: Map<String, Boolean> = emptyMap(),
    // Per-mosque silent-zone radius (meters). 0 = off.
    val silentRadius: Int = 0,
    var distanceMeters: Float = Float.MAX_VALUE
) {
    /**
     * A queueRadius of 0 or less falls back to broadcastRadius, so 0 with 500 gives 500.
     */
    fun effectiveQueueRadius(): Int =
        if (queueRadius <= 0) broadcastRadius else queueRadius

    /**
     * "admin_only" and any unrecognised policy leave the queue closed.
     */
    val isQueueOpen: Boolean
        get() = queuePolicy == "proximity" ||
                queuePolicy == "public"

    /** True when the user is currently inside this mosque's own silent
     *  radius. False when the per-mosque silent zone is off
     *  (silentRadius == 0) or out of range. */
    fun isInSilentZone(): Boolean {
        val r = silentRadius
        if (r <= 0) return false
        // distanceMeters == MAX_VALUE when there is no fix yet → never
        // inside the zone on an unknown position.
        return distanceMeters <= r
    }

    val isGated: Boolean get() = RoomAccess.isGated(access)

    fun isMemberUid(uid: String): Boolean =
        isAdminUid(uid) || (uid.isNotEmpty() && members[uid] == true)

    /**
     * Gating controls receiving, while only "private" access hides the room.
     */
    fun canReceive(uid: String): Boolean = !isGated || isMemberUid(uid)

    fun isVisibleTo(uid: String): Boolean =
        access != "private" || isMemberUid(uid)

    /** Calculation parameters for this mosque. Named presets resolve
     *  through the shared table; "CUSTOM" or an unknown name builds from
     *  the stored angle fields. Shadow factor and elevation always apply. */
    fun prayerParams(): PrayerTimeCalculator.Params {
        val preset = PrayerTimeCalculator.Method.fromNameOrNull(prayerCalcMethod)
        // A named preset ignores the stored fajr, isha and maghrib fields. "CUSTOM" is excluded
        // even if fromNameOrNull resolves it.
        if (preset != null && prayerCalcMethod != "CUSTOM") {
            return preset.params.copy(
                asrShadowFactor = asrShadowFactor,
                elevationMeters = elevationMeters
            )
        }
        // Custom path: an ishaMinutesAfterMaghrib of 0 or less becomes null so the Isha angle
        // applies, while 90 passes through as 90.
        return PrayerTimeCalculator.Params(
            fajrAngle = fajrAngle,
            ishaAngle = ishaAngle,
            ishaMinutesAfterMaghrib = ishaMinutesAfterMaghrib.takeIf { it > 0 },
            maghribAngle = maghribAngle,
            asrShadowFactor = asrShadowFactor,
            elevationMeters = elevationMeters
        )
    }

    fun isAdminUid(uid: String): Boolean {
        // The admin default is "", so without this guard an empty uid would match a room that has
        // no admin set.
        if (uid.isEmpty()) return false
        return uid == admin || admins[uid] == true
    }

    /** True while the disable flag is set and has not yet expired. */
    val isCurrentlyDisabled: Boolean
        get() = isDisabled && (disabledUntil == 0L || System.currentTimeMillis() < disabledUntil)

    /** Non-blank, non-expired announcement, or null. */
    fun activeAnnouncement(): String? {
        if (announcement.isBlank()) return null
        // An expiry equal to the current time still shows the announcement, because the comparison
        // is strict.
        if (announcementExpiry > 0L && System.currentTimeMillis() > announcementExpiry) return null
        return announcement
    }

    companion object {
        // Typed child reads that fall back to a default when the node
        // is absent (Firebase returns null then).
        private fun DataSnapshot.readString(path: String, default: String = ""): String =
            child(path).getValue(String::class.java) ?: default
        /**
         * Integer nodes are read as Long and narrowed with toInt.
         */
        private fun DataSnapshot.readInt(path: String, default: Int): Int =
            child(path).getValue(Long::class.java)?.toInt() ?: default
        private fun DataSnapshot.readDouble(path: String, default: Double): Double =
            child(path).getValue(Double::class.java) ?: default
        private fun DataSnapshot.readBoolean(path: String): Boolean =
            child(path).getValue(Boolean::class.java) ?: false
        private fun DataSnapshot.readFlags(path: String): Map<String, Boolean> =
            child(path).children
                .associate { (it.key ?: "") to (it.getValue(Boolean::class.java) ?: false) }

        fun fromSnapshot(snapshot: DataSnapshot): PrayerRoom {
            // Read once and shared by isActive and broadcastId.
            val currentBroadcast = snapshot.child("currentBroadcast")
            // Fallbacks match the constructor defaults except name. distanceMeters is not read
            // here and keeps MAX_VALUE.
            return PrayerRoom(
                id = snapshot.key ?: "",
                name = snapshot.readString("name", "Unknown Room"),
                address = snapshot.readString("address"),
                latitude = snapshot.readDouble("latitude", 0.0),
                longitude = snapshot.readDouble("longitude", 0.0),
                broadcastRadius = snapshot.readInt("broadcastRadius", 500),
                broadcastStartRadius = snapshot.readInt("broadcastStartRadius", 10),
                // Either the currentBroadcast or the WebRTC flag marks the room live
                isActive = currentBroadcast.readBoolean("isActive") ||
                        snapshot.readBoolean("webrtc/isActive"),
                broadcastId = currentBroadcast.readString("broadcastId"),
                admin = snapshot.readString("admin"),
                admins = snapshot.readFlags("admins"),
                broadcastPolicy = snapshot.readString("broadcastPolicy", "admin_only"),
                queuePolicy = snapshot.readString("queuePolicy", "admin_only"),
                queueRadius = snapshot.readInt("queueRadius", 0),
                isDisabled = snapshot.readBoolean("isDisabled"),
                disabledUntil = snapshot.child("disabledUntil").getValue(Long::class.java) ?: 0L,
                disabledReason = snapshot.readString("disabledReason"),
                announcement = snapshot.readString("announcement"),
                announcementExpiry = snapshot.child("announcementExpiry").getValue(Long::class.java) ?: 0L,
                prayerCalcMethod = snapshot.readString("prayerCalcMethod", "MWL"),
                fajrAngle = snapshot.readDouble("fajrAngle", 18.0),
                ishaAngle = snapshot.readDouble("ishaAngle", 17.0),
                ishaMinutesAfterMaghrib = snapshot.readInt("ishaMinutesAfterMaghrib", 0),
                maghribAngle = snapshot.readDouble("maghribAngle", 0.833),
                asrShadowFactor = snapshot.readDouble("asrShadowFactor", 1.0),
                elevationMeters = snapshot.readDouble("elevationMeters", 0.0),
                autoQueueFromPrayerTimes = snapshot.readBoolean("autoQueueFromPrayerTimes"),
                access = RoomAccess.accessOf(snapshot),
                members = snapshot.readFlags("members"),
                silentRadius = snapshot.readInt("silentRadius", 0)
            )
        }
    }
}
