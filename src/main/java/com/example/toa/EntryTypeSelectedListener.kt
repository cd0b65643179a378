/*
 * Keeps the dialog's labels, inputs and buttons for every entry type. Each time the type spinner
 * settles on an item, it forwards them with the chosen position to
 * QueueBottomSheet.applyTypeVisibility. The listener holds no state of its own, and the same view
 * instances are passed on every call, so that method alone decides which fields show for the type
 * at that position.
 */
package com.example.toa

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView

/**
 * entryTypeKeys travels with the raw spinner position, so its order has to match the items of the
 * type spinner this listener is attached to.
 */
class EntryTypeSelectedListener(
    private val entryTypeKeys: Array<String>,
    private val prayers: Array<String>,
    private val spinnerPrayer: Spinner,
    private val labelKhatib: TextView,
    private val etKhatib: EditText,
    private val labelKhutbahTopic: TextView,
    private val etKhutbahTopic: EditText,
    private val labelKhutbahTime: TextView,
    private val btnPickKhutbah: Button,
    private val labelCustom: TextView,
    private val etCustomLabel: EditText,
    private val labelEndTime: TextView,
    private val btnPickEnd: Button,
    private val labelPrayerName: TextView,
    private val labelImam: TextView,
    private val etImam: EditText,
    private val labelIqomah: TextView,
    private val sheet: QueueBottomSheet,
    private val etIqomahDelay: EditText,
    private val labelSpeaker: TextView,
    private val etSpeaker: EditText,
    private val labelTopic: TextView,
    private val etTopic: EditText,
    private val labelDuration: TextView,
    private val etDuration: EditText
) : AdapterView.OnItemSelectedListener {
    /**
     * A Spinner also reports its initial selection, so the visibility is applied once when the
     * spinner is first laid out, before the user picks anything.
     */
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        QueueBottomSheet.applyTypeVisibility(
            entryTypeKeys = entryTypeKeys,
            prayers = prayers,
            spinnerPrayer = spinnerPrayer,
            labelKhatib = labelKhatib,
            etKhatib = etKhatib,
            labelKhutbahTopic = labelKhutbahTopic,
            etKhutbahTopic = etKhutbahTopic,
            labelKhutbahTime = labelKhutbahTime,
            btnPickKhutbah = btnPickKhutbah,
            labelCustom = labelCustom,
            etCustomLabel = etCustomLabel,
            labelEndTime = labelEndTime,
            btnPickEnd = btnPickEnd,
            labelPrayerName = labelPrayerName,
            labelImam = labelImam,
            etImam = etImam,
            labelIqomah = labelIqomah,
            sheet = sheet,
            etIqomahDelay = etIqomahDelay,
            labelSpeaker = labelSpeaker,
            etSpeaker = etSpeaker,
            labelTopic = labelTopic,
            etTopic = etTopic,
            labelDuration = labelDuration,
            etDuration = etDuration,
            selectedPosition = position
        )
    }

    /**
     * Nothing changes when the selection clears, so the fields keep whatever visibility the last
     * selected type gave them.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
