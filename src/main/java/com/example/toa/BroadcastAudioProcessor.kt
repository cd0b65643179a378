package com.example.toa

import android.media.audiofx.EnvironmentalReverb
import android.media.audiofx.Equalizer
import android.util.Log

/**
 * Applies audio enhancements to the broadcast playback session.
 *
 * Effects chain (in order):
 *   1. Equalizer   — boosts the band nearest 300 Hz
 *   2. EnvironmentalReverb — spacious large-hall acoustics
 *
 * Gain (1.5×) is returned separately by [gain].
 */
class BroadcastAudioProcessor {

    private var equalizer: Equalizer? = null
    private var reverb:    EnvironmentalReverb? = null

    /** Attach effects to the given audio session ID. */
    fun attach(audioSessionId: Int = 0) {
        // Releases any earlier effects first, so calling attach again does not leave the old
        // Equalizer and reverb running.
        release()
        try {
            setupEqualizer(audioSessionId)
            setupReverb(audioSessionId)
            Log.d(TAG, "Audio effects attached to session $audioSessionId")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to attach audio effects: ${e.message}")
            // If the reverb fails, the equalizer that was already set up is released too, so
            // either both effects are active or neither is.
            release()
        }
    }

    /**
     * Boosts the band whose centre frequency is closest to 300 Hz.
     * If the device has fewer bands, the nearest available band is used.
     */
    private fun setupEqualizer(sessionId: Int) {
        val eq = Equalizer(0, sessionId)

        // getCenterFreq reports milli-Hz. With bands at 230,000 and 910,000, the 230 Hz band wins
        // because its difference is 70,000.
        val targetMilliHz  = 300_000         // 300 Hz in milli-Hz
        var closestBand    = 0.toShort()
        var closestDiff    = Int.MAX_VALUE

        for (band in 0 until eq.numberOfBands) {
            val bandIdx = band.toShort()
            val center  = eq.getCenterFreq(bandIdx)
            val diff    = Math.abs(center - targetMilliHz)
            if (diff < closestDiff) {
                closestDiff = diff
                closestBand = bandIdx
            }
        }

        // Band levels are in millibels, and index 1 is the device's maximum. With a maximum of
        // 1500, the boost is 300 mB (+3 dB). A lower maximum caps it.
        val maxMb   = eq.bandLevelRange[1].toInt()
        val boostMb = Math.min(300, maxMb).toShort()     // up to +3 dB, capped at device max

        eq.setBandLevel(closestBand, boostMb)
        // Integer division, so the logged frequency is rounded down to whole Hz.
        val hz = eq.getCenterFreq(closestBand) / 1000
        Log.d(TAG, "EQ: band $closestBand ($hz Hz) boosted by $boostMb mB")

        eq.enabled = true
        equalizer  = eq
    }

    /**
     * Reverb preset aiming for a large hall: 2.5 s decay, gentle early reflections,
     * noticeable reverb tail.
     */
    private fun setupReverb(sessionId: Int) {
        val rv = EnvironmentalReverb(0, sessionId)
        rv.setRoomLevel((-1500).toShort())      // room level: -15 dB (very subtle)
        rv.setRoomHFLevel((-800).toShort())     // high-freq in room: -8 dB (warm, not harsh)
        rv.setDecayTime(2500)                   // 2.5 s - large hall (more reverb/ringing)
        // The ratio is in thousandths, so 600 means highs decay in 0.6 × 2.5 s = 1.5 s.
        rv.setDecayHFRatio(600.toShort())       // highs decay faster than lows (natural)
        rv.setReflectionsLevel((-2800).toShort()) // early reflections: -28 dB (very subtle)
        rv.setReflectionsDelay(25)              // 25 ms — slight energy before tail
        rv.setReverbLevel((-1200).toShort())    // late reverb: -12 dB (noticeable tail)
        rv.setReverbDelay(45)                   // 45 ms after early reflections
        // Diffusion and density are in thousandths, so 850 is 85 %.
        rv.setDiffusion(850.toShort())          // 85 % — liberal diffusion (spread out)
        rv.setDensity(800.toShort())            // 80 % — dense reverb tail (more filled)
        rv.enabled = true
        reverb = rv
        Log.d(TAG, "Reverb attached — 2.5 s large-hall simulation")
    }

    /** 1.5× broadcast volume gain. */
    fun gain(): Float = DEFAULT_GAIN

    /**
     * Safe to call more than once: the fields are set to null, so a later call does nothing.
     */
    fun release() {
        try { equalizer?.release() } catch (e: Exception) { Log.w(TAG, "EQ release: ${e.message}") }
        try { reverb?.release()    } catch (e: Exception) { Log.w(TAG, "Reverb release: ${e.message}") }
        equalizer = null
        reverb    = null
        Log.d(TAG, "Audio effects released")
    }

    companion object {
        private const val TAG          = "BroadcastAudioProcessor"
        /**
         * Only returned by gain(). The effects chain here never applies it.
         */
        const val DEFAULT_GAIN: Float  = 1.5f
    }
}
