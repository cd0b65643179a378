package com.example.toa

import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import java.util.TimeZone

class RoomsFragment : Fragment() {
    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference

    // ── Prayer-time settings (per room) ──────────────────────────────────────────

    /**
     * Per-room prayer-time calculator settings.
     *
     * "Preview" recomputes the day's times client-side with [PrayerTimeCalculator]
     * WITHOUT saving.
     *
     * "Save" writes the chosen method/angles to the room.
     */
    private fun showPrayerTimesDialog(room: PrayerRoom) {
        val ctx = requireContext()
        val methods = PrayerTimeCalculator.Method.values()
        // The custom entry sits at index methods.size. currentParams and Save treat any position
        // below methods.size as a named method and that one position as CUSTOM, so it must stay
        // last.
        val labels = methods.map { it.label } + "Custom (set sun angles below)"

        // ── Build the form ──
        val container = LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(48, 24, 48, 8)
        }

        val spinnerMethod = Spinner(ctx).apply {
            adapter = ArrayAdapter(ctx, android.R.layout.simple_spinner_dropdown_item, labels)
            // CUSTOM maps to the extra label appended after the methods. An unknown or empty
            // stored name gives -1 from indexOfFirst, which is coerced to 0 so the first method
            // shows.
            val initial = if (room.prayerCalcMethod == "CUSTOM")
                labels.lastIndex
            else
                methods.indexOfFirst { it.name == room.prayerCalcMethod }.coerceAtLeast(0)
            setSelection(initial)
        }

        fun numberField(initial: String): EditText =
            android.widget.EditText(ctx).apply {
                setText(initial)
                inputType = android.text.InputType.TYPE_CLASS_NUMBER or
                        android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL
                setPadding(16, 12, 16, 12)
            }

        val etFajr = numberField(room.fajrAngle.toString())
        val etIsha = numberField(room.ishaAngle.toString())
        val etMaghrib = numberField(room.maghribAngle.toString())
        val etElev = numberField(room.elevationMeters.toString())

        val spinnerAsr = Spinner(ctx).apply {
            adapter = ArrayAdapter(
                ctx, android.R.layout.simple_spinner_dropdown_item,
                listOf("Standard — Shafi'i / Maliki / Hanbali (1×)", "Hanafi (2×)")
            )
            // Any stored factor of 2.0 or more selects Hanafi. Anything lower shows as Standard,
            // and Save writes back exactly 1.0 or 2.0.
            setSelection(if (room.asrShadowFactor >= 2.0) 1 else 0)
        }

        val cbAutoQueue = android.widget.CheckBox(ctx).apply {
            text = "Fill the queue from these times automatically"
            isChecked = room.autoQueueFromPrayerTimes
        }

        val tvPreview = android.widget.TextView(ctx).apply {
            textSize = 14f
            setPadding(0, 16, 0, 0)
            setTextColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.text_primary))
        }

        fun label(text: String) = android.widget.TextView(ctx).apply {
            this.text = text
            textSize = 13f
            setTextColor(androidx.core.content.ContextCompat.getColor(ctx, R.color.text_secondary))
            setPadding(0, 12, 0, 2)
        }

        container.addView(label("Calculation method"))
        container.addView(spinnerMethod)
        container.addView(label("Fajr — degrees sun is below horizon"))
        container.addView(etFajr)
        container.addView(label("Isha — degrees sun is below horizon"))
        container.addView(etIsha)
        container.addView(label("Maghrib — degrees below horizon (0.833 = sunset)"))
        container.addView(etMaghrib)
        container.addView(label("Asr shadow length"))
        container.addView(spinnerAsr)
        container.addView(label("Elevation above ground (metres)"))
        container.addView(etElev)
        container.addView(cbAutoQueue)
        container.addView(tvPreview)

        // ── Params read from the current form state ──
        fun currentParams(): PrayerTimeCalculator.Params {
            val idx = spinnerMethod.selectedItemPosition
            val asrFactor = if (spinnerAsr.selectedItemPosition == 1) 2.0 else 1.0
            // A blank or non-numeric elevation is treated as 0 metres.
            val elev = etElev.text.toString().toDoubleOrNull() ?: 0.0
            // With a named method selected, the angle fields are ignored. Only the Asr factor and
            // elevation come from the form, so edited angles take effect only under Custom.
            return if (idx < methods.size) {
                // Named method — use its own angles, Asr factor and elevation from the form.
                methods[idx].params.copy(
                    asrShadowFactor = asrFactor,
                    elevationMeters = elev,
                )
            } else {
                // Unparsable or blank angle fields fall back to 18, 17 and 0.833 rather than
                // failing. For example, an empty Isha field saves 17.0.
                PrayerTimeCalculator.Params(
                    fajrAngle = etFajr.text.toString().toDoubleOrNull() ?: 18.0,
                    ishaAngle = etIsha.text.toString().toDoubleOrNull() ?: 17.0,
                    maghribAngle = etMaghrib.text.toString().toDoubleOrNull() ?: 0.833,
                    asrShadowFactor = asrFactor,
                    elevationMeters = elev,
                )
            }
        }

        fun refreshPreview() {
            val lat = room.latitude
            val lng = room.longitude
            val times = PrayerTimeCalculator.compute(
                lat, lng, java.util.Calendar.getInstance(), TimeZone.getDefault(), currentParams()
            )
            // Formats in the device default zone, which is the same zone passed to compute, so the
            // shown hours match the calculation.
            val fmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())
            // The calculator reports an unavailable time as a value of 0 or less, not as null.
            tvPreview.text = "Today at this room:\n" + times.asPrayerList().joinToString("\n") { (name, ms) ->
                if (ms <= 0) "  $name — not available at this latitude today"
                else "  $name  ${fmt.format(java.util.Date(ms))}"
            }
        }

        refreshPreview()

        // Selecting a named method pre-fills the custom angle fields
        // so the admin can tweak from a known-good baseline.
        spinnerMethod.onItemSelectedListener = object : android.widget.AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, pos: Int, id: Long) {
                // Choosing Custom neither refreshes the preview nor clears the fields, so they
                // keep the last named method's angles as the starting point.
                if (pos < methods.size) {
                    val p = methods[pos].params
                    etFajr.setText(p.fajrAngle.toString())
                    etIsha.setText(p.ishaAngle.toString())
                    etMaghrib.setText(p.maghribAngle.toString())
                    refreshPreview()
                }
            }
            override fun onNothingSelected(parent: android.widget.AdapterView<*>?) {}
        }

        // getButton returns a button only after show(), so the Preview override has to come after
        // the dialog is shown.
        val dlg = AlertDialog.Builder(ctx)
            .setTitle("🕐 Prayer Times: ${room.name}")
            .setView(android.widget.ScrollView(ctx).apply { addView(container) })
            .setNeutralButton("Preview") { _, _ -> } // overridden below so it doesn't close
            .setPositiveButton("Save") { _, _ ->
                val params = currentParams()
                val idx = spinnerMethod.selectedItemPosition
                val updates = mapOf(
                    "prayerCalcMethod" to if (idx < methods.size) methods[idx].name else "CUSTOM",
                    "fajrAngle" to params.fajrAngle,
                    "ishaAngle" to params.ishaAngle,
                    "ishaMinutesAfterMaghrib" to (params.ishaMinutesAfterMaghrib ?: 0),
                    "maghribAngle" to params.maghribAngle,
                    "asrShadowFactor" to params.asrShadowFactor,
                    "elevationMeters" to params.elevationMeters,
                    "autoQueueFromPrayerTimes" to cbAutoQueue.isChecked
                )
                // updateChildren writes only these keys and leaves the room's other fields as they
                // are.
                database.child("prayerRooms/${room.id}").updateChildren(updates)
                    .addOnSuccessListener {
                        Toast.makeText(ctx, "Prayer-time settings saved", Toast.LENGTH_SHORT).show()
                        // Passes the params built from the form rather than re-reading the saved
                        // room.
                        if (cbAutoQueue.isChecked) confirmFillQueue(room, params)
                    }
                    .addOnFailureListener {
                        Toast.makeText(ctx, "Failed: ${it.message}", Toast.LENGTH_LONG).show()
                    }
            }
            .setNegativeButton("Cancel", null)
            .show()

        // Keep the dialog open on Preview so the admin can iterate.
        dlg.getButton(android.content.DialogInterface.BUTTON_NEUTRAL)?.setOnClickListener {
            refreshPreview()
        }
    }

    /**
     * Computes today's times in the device's time zone and date, not the room's.
     */
    fun confirmFillQueue(room: PrayerRoom, params: PrayerTimeCalculator.Params) {
        val times = PrayerTimeCalculator.compute(
            room.latitude, room.longitude, java.util.Calendar.getInstance(), TimeZone.getDefault(), params
        )
        val nowMs = System.currentTimeMillis()
        val fmt = java.text.SimpleDateFormat("HH:mm", java.util.Locale.getDefault())

        // Only what's still ahead TODAY. Times already past or unavailable are
        // listed as skipped.
        val toAdd = mutableListOf<String>()
        val skipped = mutableListOf<String>()
        times.asPrayerList().forEach { (name, ms) ->
            when {
                ms <= 0 -> skipped.add("$name — not available at this latitude")
                // A time exactly equal to now counts as already passed.
                ms <= nowMs -> skipped.add("$name ${fmt.format(java.util.Date(ms))} — already passed today")
                else -> toAdd.add("$name  ${fmt.format(java.util.Date(ms))}")
            }
        }

        // Reached whenever nothing is ahead, including when the remaining prayers were skipped as
        // unavailable.
        if (toAdd.isEmpty()) {
            AlertDialog.Builder(requireContext())
                .setTitle("Nothing left to add today")
                .setMessage("Every prayer for today has already passed.\n\nTomorrow's will be added automatically by the daily job.")
                .setPositiveButton("OK", null)
                .show()
            return
        }

        val msg = buildString {
            append("Add these to the queue now?\n\n")
            toAdd.forEach { append("  • $it\n") }
            if (skipped.isNotEmpty()) {
                append("\nSkipped:\n")
                skipped.forEach { append("  • $it\n") }
            }
            append("\nThe daily job keeps this topped up from now on.")
        }

        AlertDialog.Builder(requireContext())
            .setTitle("🕐 Fill queue for today")
            .setMessage(msg)
            .setPositiveButton("Add ${toAdd.size}") { _, _ ->
                fillQueueFromPrayerTimes(room, params)
            }
            .setNegativeButton("Not now", null)
            .show()
    }

}
