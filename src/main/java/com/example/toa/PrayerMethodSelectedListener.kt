/*
 * Keeps the prayer-times dialog's angle fields and preview in step with the chosen calculation
 * method. When a spinner item is selected, the listener copies that method's Fajr, Isha and
 * Maghrib angles into the text fields, then calls refreshPreview. refreshPreview builds params
 * through currentParams and shows today's times for the room without saving anything. Both helpers
 * treat a spinner position at or past methods.size as a custom entry whose angles come from the
 * fields.
 */
package com.example.toa

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.util.TimeZone

class PrayerMethodSelectedListener(
    private val methods: Array<PrayerTimeCalculator.Method>,
    private val etFajr: EditText,
    private val etIsha: EditText,
    private val etMaghrib: EditText,
    private val room: PrayerRoom,
    private val tvPreview: TextView,
    private val spinnerMethod: Spinner,
    private val spinnerAsr: Spinner,
    private val etElev: EditText
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Positions at or past methods.size are the custom entry, so the fields keep whatever the
        // user typed.
        if (position < methods.size) {
            val p = methods[position].params
            etFajr.setText(p.fajrAngle.toString())
            etIsha.setText(p.ishaAngle.toString())
            etMaghrib.setText(p.maghribAngle.toString())
        }
        // The preview refreshes on every selection, the custom entry included.
        refreshPreview(room, tvPreview, spinnerMethod, spinnerAsr, etElev, methods, etFajr, etIsha, etMaghrib)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}

// Params read from the current form state of RoomsFragment's prayer-times dialog.
internal fun currentParams(
    spinnerMethod: Spinner, spinnerAsr: Spinner, etElev: EditText, methods: Array<PrayerTimeCalculator.Method>,
    etFajr: EditText, etIsha: EditText, etMaghrib: EditText
): PrayerTimeCalculator.Params {
    val idx = spinnerMethod.selectedItemPosition
    // Asr spinner position 1 gives shadow factor 2.0; any other position gives 1.0.
    val asrFactor = if (spinnerAsr.selectedItemPosition == 1) 2.0 else 1.0
    // Blank or non-numeric elevation falls back to 0.0 metres, so "abc" yields 0.0.
    val elev = etElev.text.toString().toDoubleOrNull() ?: 0.0
    return if (idx < methods.size) {
        // Named method — use its own angles, Asr factor and elevation from the form.
        methods[idx].params.copy(
            asrShadowFactor = asrFactor,
            elevationMeters = elev,
        )
    } else {
        // Custom entry: each unparsable angle field falls back to its default, so an empty Isha
        // field yields 17.0.
        PrayerTimeCalculator.Params(
            fajrAngle = etFajr.text.toString().toDoubleOrNull() ?: 18.0,
            ishaAngle = etIsha.text.toString().toDoubleOrNull() ?: 17.0,
            maghribAngle = etMaghrib.text.toString().toDoubleOrNull() ?: 0.833,
            asrShadowFactor = asrFactor,
            elevationMeters = elev,
        )
    }
}

// Shows the room's times for today with the dialog's current params, without saving.
internal fun refreshPreview(
    room: PrayerRoom, tvPreview: TextView, spinnerMethod: Spinner, spinnerAsr: Spinner, etElev: EditText,
    methods: Array<PrayerTimeCalculator.Method>, etFajr: EditText, etIsha: EditText, etMaghrib: EditText
) {
    val lat = room.latitude
    val lng = room.longitude
    val times = PrayerTimeCalculator.compute(
        lat, lng, java.util.Calendar.getInstance(), TimeZone.getDefault(),
        currentParams(spinnerMethod, spinnerAsr, etElev, methods, etFajr, etIsha, etMaghrib)
    )
    val fmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
    // Times of zero or less print as not available instead of a clock time.
    tvPreview.text = "Today at this room:\n" + times.asPrayerList().joinToString("\n") { (name, ms) ->
        if (ms <= 0) "  $name — not available at this latitude today"
        else "  $name  ${fmt.format(java.util.Date(ms))}"
    }
}
