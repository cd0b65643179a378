package com.example.toa

import com.example.toa.PrayerTimeCalculator.Params
import com.example.toa.PrayerTimeCalculator.Prayer
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class PrayerTimeCalculatorTest {
    private val jakarta = TimeZone.getTimeZone("Asia/Jakarta")
    private val oslo = TimeZone.getTimeZone("Europe/Oslo")

    // The clock time in the date (21:30) must not matter.
    private fun day(zone: TimeZone, date: String) = Calendar.getInstance(zone).apply { time = at(zone, "$date 21:30:00") }
    private fun at(zone: TimeZone, text: String) = SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply { timeZone = zone }.parse(text)!!
    private fun jakartaTimes(params: Params = Params()) =
        PrayerTimeCalculator.compute(-6.2, 106.8167, day(jakarta, "2024-03-15"), jakarta, params)

    /**
     * Jakarta (-6.2, 106.8167) on 2024-03-15, UTC+7, with the default (MWL) angles. The references
     * come from NOAA's solar-position equations (declination and equation of time at each instant),
     * each time found by solving the sun's altitude numerically: Dhuhr at its highest (solar noon),
     * Fajr at -18°, Maghrib at -0.833°, Isha at -17°, Asr where cot(altitude) = 1 + tan|lat - dec|.
     */
    @Test fun fiveTimesMatchNoaaReference() {
        val reference = listOf("Fajr" to "04:48:12", "Dhuhr" to "12:01:32", "Asr" to "15:09:29",
            "Maghrib" to "18:05:38", "Isha" to "19:10:45")
        val times = jakartaTimes().asPrayerList()
        assertEquals(reference.map { it.first }, times.map { it.first })
        for ((i, ref) in reference.withIndex())
            assertEquals(ref.first, at(jakarta, "2024-03-15 ${ref.second}").time.toDouble(), times[i].second.toDouble(), 120_000.0)
    }

    // Hanafi: the shadow is twice the object plus its noon shadow (NOAA reference 16:18:45).
    @Test fun hanafiAsrIsLaterThanStandard() {
        val hanafi = jakartaTimes(Params(asrShadowFactor = 2.0))[Prayer.ASR]!!.timeInMillis
        assertTrue(hanafi > jakartaTimes()[Prayer.ASR]!!.timeInMillis)
        assertEquals(at(jakarta, "2024-03-15 16:18:45").time.toDouble(), hanafi.toDouble(), 120_000.0)
    }

    @Test fun ishaByMinutesAfterMaghrib() {
        val times = jakartaTimes(Params(ishaMinutesAfterMaghrib = 90))
        assertEquals(90 * 60_000.0, (times[Prayer.ISHA]!!.timeInMillis - times[Prayer.MAGHRIB]!!.timeInMillis).toDouble(), 1_000.0)
    }

    // At 60°N near the solstice the sun sinks only ~6.5° below the horizon: no Fajr or Isha at 18°/17°.
    // Dhuhr is checked against the NOAA reference 13:21:54 in Oslo's summer time (UTC+2).
    @Test fun highLatitudeSummerHasNoFajrOrIsha() {
        val times = PrayerTimeCalculator.compute(60.0, 10.0, day(oslo, "2024-06-21"), oslo, Params())
        val byName = times.asPrayerList().toMap()
        assertTrue(byName.getValue("Fajr") <= 0 && byName.getValue("Isha") <= 0)
        assertNull(times[Prayer.FAJR])
        assertNotNull(times[Prayer.MAGHRIB])
        assertEquals(at(oslo, "2024-06-21 13:21:54").time.toDouble(), byName.getValue("Dhuhr").toDouble(), 120_000.0)
    }
}
