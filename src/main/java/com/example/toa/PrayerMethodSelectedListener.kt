package com.example.toa

import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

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
        // A position past the end of methods leaves the angle fields as typed, but the preview
        // still refreshes.
        if (position < methods.size) {
            val p = methods[position].params
            etFajr.setText(p.fajrAngle.toString())
            etIsha.setText(p.ishaAngle.toString())
            etMaghrib.setText(p.maghribAngle.toString())
        }
        // This runs after the setText calls, so the preview reads the newly filled angles.
        refreshPreview(room, tvPreview, spinnerMethod, spinnerAsr, etElev, methods, etFajr, etIsha, etMaghrib)
    }

    /**
     * The current fields and preview stay as they are.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
