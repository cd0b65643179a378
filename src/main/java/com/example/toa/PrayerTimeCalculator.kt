package com.example.toa

import java.util.Calendar
import java.util.TimeZone
import kotlin.math.abs
import kotlin.math.acos
import kotlin.math.asin
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

/**
 * The five daily prayer times of a place, from the sun's position on the date: Dhuhr at solar
 * noon, Fajr and Isha where the sun is the given angle below the horizon, Maghrib at the Maghrib
 * angle lowered by the horizon's dip for the elevation, Asr where a shadow is asrShadowFactor
 * times the object plus its noon shadow. A time the sun never reaches that day is 0.
 * Pure and synchronous; it never throws.
 */
object PrayerTimeCalculator {

    data class Params(
        val fajrAngle: Double = 18.0,
        val ishaAngle: Double = 17.0,
        // When set, Isha is this many minutes after Maghrib and ishaAngle is not used.
        val ishaMinutesAfterMaghrib: Int? = null,
        val maghribAngle: Double = 0.833,
        val asrShadowFactor: Double = 1.0,
        val elevationMeters: Double = 0.0
    )

    // The spinner lists these in this order and appends "Custom" itself.
    enum class Method(val label: String, val params: Params) {
        MWL("Muslim World League (Fajr 18°, Isha 17°)", Params(fajrAngle = 18.0, ishaAngle = 17.0));

        companion object {
            fun fromNameOrNull(name: String): Method? = values().firstOrNull { it.name == name }
        }
    }

    enum class Prayer(val displayName: String) {
        FAJR("Fajr"), DHUHR("Dhuhr"), ASR("Asr"), MAGHRIB("Maghrib"), ISHA("Isha")
    }

    /** Epoch milliseconds per prayer, in day order; 0 where the time does not exist that day. */
    class Times(private val millis: LongArray, private val timeZone: TimeZone) {
        fun asPrayerList(): List<Pair<String, Long>> = Prayer.entries.map { it.displayName to millis[it.ordinal] }

        operator fun get(prayer: Prayer): Calendar? = millis[prayer.ordinal].takeIf { it > 0 }
            ?.let { ms -> Calendar.getInstance(timeZone).apply { timeInMillis = ms } }
    }

    private const val HOUR_MS = 3_600_000.0

    fun compute(latitude: Double, longitude: Double, date: Calendar, timeZone: TimeZone, params: Params): Times {
        // Midnight UT of the calendar date in `date`; its clock time is ignored.
        var midnight = Calendar.getInstance(TimeZone.getTimeZone("UTC")).apply {
            clear()
            set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH))
        }.timeInMillis
        // Take the solar day whose noon falls on that date in timeZone, even when the zone's
        // offset is far from the longitude's (noon at 17:00 UT in a +7 zone is that date's 00:00).
        val meanNoon = 12 - longitude / 15
        val localNoon = meanNoon + timeZone.getOffset(midnight + (meanNoon * HOUR_MS).toLong()) / HOUR_MS
        midnight -= floor(localNoon / 24).toLong() * 86_400_000L

        // Hours after that midnight UT when the sun stands at altitude(declination) degrees,
        // `side` hour angles from noon (-1 morning, 0 noon, +1 afternoon). The sun's place is
        // taken again at each estimate, so declination and equation of time fit the event.
        // NaN where the sun never gets there.
        fun hoursAt(side: Int, altitude: (Double) -> Double): Double {
            var t = meanNoon
            repeat(3) {
                val (declination, equationOfTime) = sun(2440587.5 + (midnight + t * HOUR_MS) / 86_400_000.0)
                val noon = meanNoon - equationOfTime
                t = if (side == 0) noon else noon + side * hourAngle(latitude, declination, altitude(declination))
            }
            return t
        }

        // The horizon's dip for an observer raised elevationMeters above the surroundings.
        val sunset = params.maghribAngle + 0.0347 * sqrt(params.elevationMeters.coerceAtLeast(0.0))
        val maghrib = hoursAt(1) { -sunset }
        val hours = doubleArrayOf(
            hoursAt(-1) { -params.fajrAngle },
            hoursAt(0) { 0.0 },
            hoursAt(1) { dec -> deg(atan(1 / (params.asrShadowFactor + tan(rad(abs(latitude - dec)))))) },
            maghrib,
            params.ishaMinutesAfterMaghrib?.let { maghrib + it / 60.0 } ?: hoursAt(1) { -params.ishaAngle }
        )
        return Times(LongArray(5) { i -> if (hours[i].isNaN()) 0L else midnight + (hours[i] * HOUR_MS).toLong() }, timeZone)
    }

    /** Half the day arc, in hours, from noon to where the sun is at [altitude]; NaN if it never is. */
    private fun hourAngle(latitude: Double, declination: Double, altitude: Double): Double {
        val cosH = (sin(rad(altitude)) - sin(rad(latitude)) * sin(rad(declination))) /
            (cos(rad(latitude)) * cos(rad(declination)))
        return if (cosH in -1.0..1.0) deg(acos(cosH)) / 15 else Double.NaN
    }

    /**
     * The sun's declination (degrees) and the equation of time (hours) at Julian day [jd], by the
     * almanac's low-precision formulas (good to about a minute of time this century).
     */
    private fun sun(jd: Double): Pair<Double, Double> {
        val d = jd - 2451545.0
        val meanAnomaly = rad(357.529 + 0.98560028 * d)
        val meanLongitude = 280.459 + 0.98564736 * d
        val longitude = rad(meanLongitude + 1.915 * sin(meanAnomaly) + 0.020 * sin(2 * meanAnomaly))
        val obliquity = rad(23.439 - 0.00000036 * d)
        val rightAscension = deg(atan2(cos(obliquity) * sin(longitude), cos(longitude))) / 15
        val equationOfTime = meanLongitude / 15 - rightAscension
        return deg(asin(sin(obliquity) * sin(longitude))) to equationOfTime - 24 * round(equationOfTime / 24)
    }

    private fun rad(degrees: Double) = Math.toRadians(degrees)
    private fun deg(radians: Double) = Math.toDegrees(radians)
}
