/*
 * Reacts to a prayer being picked in the entry dialog. It first asks
 * QueueBottomSheet.applyCalculatedTime to handle the time for that prayer, then shows or hides the
 * khatib and khutbah fields based on both the current type and the prayer. The type is read from
 * spinnerType on every call rather than stored, so a type changed earlier is taken into account
 * here.
 */
package com.example.toa

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.text.SimpleDateFormat
import java.util.Calendar
import kotlin.jvm.internal.Ref

class PrayerSelectedListener(
    private val prayers: Array<String>,
    private val isEdit: Boolean,
    private val entryTypeKeys: Array<String>,
    private val spinnerType: Spinner,
    private val labelKhatib: TextView,
    private val etKhatib: EditText,
    private val labelKhutbahTopic: TextView,
    private val etKhutbahTopic: EditText,
    private val labelKhutbahTime: TextView,
    private val btnPickKhutbah: Button,
    private val sheet: QueueBottomSheet,
    private val tvCalcHint: TextView,
    private val selectedCalendar: Ref.ObjectRef<Calendar>,
    private val btnPickTime: Button,
    private val sdf: SimpleDateFormat
) : AdapterView.OnItemSelectedListener {
    /**
     * autoSetTime is passed as false while editing and true for a new entry. The prayer name is
     * looked up by raw position, so prayers must follow the spinner's item order.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // apply calculated time
        QueueBottomSheet.applyCalculatedTime(
            sheet = sheet,
            tvCalcHint = tvCalcHint,
            selectedCalendar = selectedCalendar,
            btnPickTime = btnPickTime,
            sdf = sdf,
            prayer = prayers[position],
            autoSetTime = !isEdit
        )

        // toggle Khatib / khutbah visibility
        val typeKey = entryTypeKeys[spinnerType.selectedItemPosition]
        // Only the type key "prayer" can show these fields. selectedItemPosition must be a valid
        // index here, because -1 with no type chosen would fail the array lookup. Example: Tarawih
        // shows the khatib views but hides all four khutbah views, Jumuah shows all six views, and
        // any other name hides them all.
        val isPrayer = typeKey == "prayer"
        val showKhatib = isPrayer && prayers[position] in setOf("Jumuah", "Tarawih")
        val showKhutbah = isPrayer && prayers[position] == "Jumuah"

        labelKhatib.visibility = if (showKhatib) View.VISIBLE else View.GONE
        etKhatib.visibility = if (showKhatib) View.VISIBLE else View.GONE
        labelKhutbahTopic.visibility = if (showKhutbah) View.VISIBLE else View.GONE
        etKhutbahTopic.visibility = if (showKhutbah) View.VISIBLE else View.GONE
        labelKhutbahTime.visibility = if (showKhutbah) View.VISIBLE else View.GONE
        btnPickKhutbah.visibility = if (showKhutbah) View.VISIBLE else View.GONE
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
