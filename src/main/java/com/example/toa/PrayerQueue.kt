package com.example.toa

import com.google.firebase.database.DataSnapshot
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import kotlin.math.abs

/**
 * One entry in the prayer queue.
 *
 * An entry of entryType == "prayer" is a scheduled prayer with an optional Iqomah
 * window. The other types are speech, tahsin, khutbah, tpa, majelis and custom;
 * which fields are relevant depends on entryType.
 *
 * Recurrence:
 *   - "once"       — single scheduled occurrence
 *   - "daily"      — repeat every day
 *   - "weekly"     — repeat every 7 days
 *   - "half_month" — repeat every 14 days
 *   - "monthly"    — repeat on the same date; clamped to last day if month is short
 *                    (e.g., 31st in Feb → 28/29th)
 *   - "custom"     — repeat every recurrenceIntervalDays days (user-defined gap)
 *
 * recurrenceEndDate: optional. 0 = never end.
 */
data class PrayerQueue(
    val id: String = "",
    val entryType: String = "prayer",            // "prayer"|"speech"|"tahsin"|"khutbah"|"tpa"|"majelis"|"custom"
    val prayerName: String = "",                 // empty for non-prayer entries
    val imamName: String = "",                   // prayer only
    val speakerName: String = "",                // speech, tahsin, tpa, majelis
    val khatibName: String = "",                 // khutbah
    val khutbahTopic: String = "",               // khutbah
    val khutbahTime: Long = 0L,                  // khutbah start time (epoch ms)
    val customLabel: String = "",                // custom only
    val topic: String = "",                      // any entry type
    val durationMinutes: Int = 0,                // any entry type
    val scheduledTime: Long = 0L,
    val endTime: Long = 0L,                      // 0 = point-in-time; >scheduledTime = explicit range
    val recurrence: String = "once",
    val recurrenceIntervalDays: Int = 0,         // only for "custom"
    val recurrenceEndDate: Long = 0L,            // 0 = loop forever
    val addedBy: String = "",                    // UID
    val addedAt: Long = 0L,
    val status: String = "pending",
    val notes: String = "",
    val iqomahDelayMinutes: Int = 15,            // prayer only
    val iqomahStatus: String = "waiting",        // prayer only
    val iqomahStartTime: Long = 0L,              // prayer only
    val attendeeCount: Int = 0                   // non-prayer entries
) {
    // ── Convenience helpers ──────────────────────────────────────────────
    fun typeIcon(): String = when (entryType) {
        "custom"  -> "📌"
        "speech"  -> "🎤"
        "tahsin"  -> "📿"
        "khutbah" -> "📖"
        "tpa"     -> "🧒"
        "majelis" -> "👥"
        else      -> "🕌"  // prayer
    }

    fun isActivity(): Boolean = entryType in setOf("majelis", "tpa", "tahsin", "custom")

    // Tarawih allows a khatib, but only Jumuah has a khutbah.
    fun supportsKhatib(): Boolean = entryType == "prayer" &&
            (prayerName == "Jumuah" || prayerName == "Tarawih")

    fun supportsKhutbah(): Boolean = entryType == "prayer" && prayerName == "Jumuah"

    /** Short subtitle for a Jumuah khutbah: its start time and topic. */
    fun khutbahSummary(): String {
        if (!supportsKhutbah()) return ""
        val parts = mutableListOf<String>()
        // A khutbahTime of 0 means unset and is left out; the time uses the device's default time
        // zone.
        if (khutbahTime > 0L) parts += "Khutbah ${SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(khutbahTime))}"
        if (khutbahTopic.isNotBlank()) parts += khutbahTopic
        return parts.joinToString(" · ")
    }

    // Unknown types show with a capitalized first letter.
    fun displayTitle(): String = when (entryType) {
        "prayer"  -> prayerName.ifBlank { "Prayer" }
        "speech"  -> "Speech"
        "tahsin"  -> "Tahsin"
        "khutbah" -> "Khutbah"
        "tpa"     -> "TPA"
        "majelis" -> "Majelis"
        "custom"  -> customLabel.ifBlank { "Activity" }
        else      -> entryType.replaceFirstChar { it.uppercase() }
    }

    fun displaySpeaker(): String {
        // A blank speaker falls back to imamName, and ifBlank turns a whitespace-only imam name
        // into "".
        if (entryType != "prayer" && speakerName.isNotBlank()) return speakerName
        return imamName.ifBlank { "" }  // fallback to imam for any
    }

    fun displayTimeRange(): String {
        val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
        val start = fmt.format(Date(scheduledTime))
        // If endTime is 0 or not after the start, only the start time is shown.
        return if (endTime > scheduledTime) "$start – ${fmt.format(Date(endTime))}" else start
    }

    /**
     * Roll a recurring entry forward to its next occurrence once the current one is in the
     * past, so the upcoming slot is shown instead of an overdue one.
     *
     * No-op for one-time entries, entries still upcoming, or anything once the series has
     * ended (past recurrenceEndDate). This derives the effective occurrence in memory only;
     * nothing is written back. Imam/speaker/topic/etc. carry forward unchanged, while the
     * status, iqomah state and attendee count are reset for the new occurrence.
     */
    fun getEffectiveEntry(now: Long = System.currentTimeMillis()): PrayerQueue {
        if (recurrence == "once") return this

        // An occurrence counts as past once its start plus a 2-hour session window is over.
        val sessionDurationLimitMs = 2 * 60 * 60 * 1000L
        // Still within the current occurrence's 2-hour window, so the stored occurrence stays the
        // one to show.
        if (scheduledTime + sessionDurationLimitMs > now) return this
        var nextStart = scheduledTime
        // Monthly steps build on the previous result, so a clamped day carries forward: Jan 31 →
        // Feb 28 → Mar 28.
        val cal = Calendar.getInstance().apply { timeInMillis = scheduledTime }
        // Steps one rule interval at a time until an occurrence's window has not yet closed.
        // Example: a daily 05:00 entry checked at 10:00 three days later moves 3 days, to today's
        // 05:00, because 05:00 + 2 h is still after 10:00.
        while (nextStart + sessionDurationLimitMs <= now && advance(cal)) {
            nextStart = cal.timeInMillis
        }
        // Past the series end, the original entry is returned unchanged rather than an occurrence
        // beyond the end date.
        if (recurrenceEndDate > 0L && nextStart > recurrenceEndDate) return this

        // The same shift is applied to endTime and khutbahTime, so they keep their offset from the
        // start; a value of 0 means unset and stays 0.
        val shift = nextStart - scheduledTime
        return copy(
            scheduledTime = nextStart,
            endTime = if (endTime > 0L) endTime + shift else 0L,
            khutbahTime = if (khutbahTime > 0L) khutbahTime + shift else 0L,
            status = "pending",
            iqomahStatus = "waiting",
            iqomahStartTime = 0L,
            attendeeCount = 0
        )
    }

    /** Advance `cal` by one occurrence of this entry's recurrence rule. Returns false if it
     *  can't be advanced (e.g. a "once" entry or an unknown rule). */
    private fun advance(cal: Calendar): Boolean {
        // Custom intervals of 0 or less become 1 day, so every call moves the calendar forward and
        // callers' loops progress.
        when (recurrence) {
            "daily"      -> cal.add(Calendar.DATE, 1)
            "weekly"     -> cal.add(Calendar.WEEK_OF_YEAR, 1)
            "half_month" -> cal.add(Calendar.DATE, 14)
            "monthly"    -> cal.add(Calendar.MONTH, 1)
            "custom"     -> cal.add(Calendar.DATE, maxOf(1, recurrenceIntervalDays))
            else         -> return false
        }
        return true
    }

    /**
     * Whether this entry falls at `whenMs` — either its own scheduled time, or one of
     * its recurring occurrences up to recurrenceEndDate, within [toleranceMs].
     * The scan is capped at 4000 occurrences.
     */
    fun occursNear(whenMs: Long, toleranceMs: Long): Boolean {
        // An unset scheduled time matches nothing.
        if (scheduledTime <= 0L) return false
        // The comparison is strict: a tolerance of 0 never matches.
        if (abs(scheduledTime - whenMs) < toleranceMs) return true
        // A recurring series has no occurrences before its first, so a time earlier than
        // scheduledTime can only match that first one.
        if (recurrence == "once" || scheduledTime > whenMs) return false
        val cal = Calendar.getInstance().apply { this.timeInMillis = this@PrayerQueue.scheduledTime }
        var iterations = 0
        // Postfix increment, so at most 4000 steps, about eleven years of daily repeats. The loop
        // ends once an occurrence reaches or passes whenMs.
        while (cal.timeInMillis < whenMs && iterations++ < 4000) {
            if (!advance(cal)) return false
            // The end date is inclusive; an occurrence exactly at it still counts.
            if (recurrenceEndDate > 0L && cal.timeInMillis > recurrenceEndDate) return false
            if (abs(cal.timeInMillis - whenMs) < toleranceMs) return true
        }
        return false
    }

    companion object {
        private fun DataSnapshot.str(key: String, default: String = "") =
            child(key).getValue(String::class.java) ?: default

        private fun DataSnapshot.long(key: String, default: Long = 0L) =
            child(key).getValue(Long::class.java) ?: default

        /**
         * Numbers are read as Long and narrowed to Int.
         */
        private fun DataSnapshot.int(key: String, default: Int = 0) =
            (child(key).getValue(Long::class.java) ?: default.toLong()).toInt()

        /**
         * Missing keys fall back to the same defaults as the constructor; id comes from the
         * snapshot key, not a child.
         */
        fun fromSnapshot(snap: DataSnapshot) = PrayerQueue(
            id                    = snap.key ?: "",
            entryType             = snap.str("entryType", "prayer"),
            prayerName            = snap.str("prayerName"),
            imamName              = snap.str("imamName"),
            speakerName           = snap.str("speakerName"),
            khatibName            = snap.str("khatibName"),
            khutbahTopic          = snap.str("khutbahTopic"),
            khutbahTime           = snap.long("khutbahTime", 0L),
            customLabel           = snap.str("customLabel"),
            topic                 = snap.str("topic"),
            durationMinutes       = snap.int("durationMinutes", 0),
            scheduledTime         = snap.long("scheduledTime", 0L),
            endTime               = snap.long("endTime", 0L),
            recurrence            = snap.str("recurrence", "once"),
            recurrenceIntervalDays = snap.int("recurrenceIntervalDays", 0),
            recurrenceEndDate     = snap.long("recurrenceEndDate", 0L),
            addedBy               = snap.str("addedBy"),
            addedAt               = snap.long("addedAt", 0L),
            status                = snap.str("status", "pending"),
            notes                 = snap.str("notes"),
            iqomahDelayMinutes    = snap.int("iqomahDelayMinutes", 15),
            iqomahStatus          = snap.str("iqomahStatus", "waiting"),
            iqomahStartTime       = snap.long("iqomahStartTime", 0L),
            attendeeCount         = snap.int("attendeeCount", 0)
        )

        /**
         * Lightweight extract for recurrence-only scans.
         * Returns only the fields needed to decide whether a recurring entry
         * falls on a given calendar day.
         */
        fun recurrenceOf(snap: DataSnapshot) = PrayerQueue(
            scheduledTime          = snap.long("scheduledTime", 0L),
            recurrence             = snap.str("recurrence", "once"),
            recurrenceIntervalDays = snap.int("recurrenceIntervalDays", 0),
            recurrenceEndDate      = snap.long("recurrenceEndDate", 0L)
        )
    }
}
