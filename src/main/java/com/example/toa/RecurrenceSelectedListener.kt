/*
 * Shows or hides the recurrence inputs from the picked recurrence position. Picking position 0
 * also clears a previously chosen end date to 0L and resets the button text, so the old date is
 * not kept.
 */
package com.example.toa

import android.view.View
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import kotlin.jvm.internal.Ref

class RecurrenceSelectedListener(
    private val etCustomInterval: EditText,
    private val btnEndDate: Button,
    private val selectedEndDate: Ref.LongRef
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 5 is the only one that shows the custom interval field, while every position
        // above 0 shows the end date button.
        etCustomInterval.visibility = if (position == 5) View.VISIBLE else View.GONE
        btnEndDate.visibility = if (position <= 0) View.GONE else View.VISIBLE
        // Reset end date when the first option is selected
        if (position == 0) {
            selectedEndDate.element = 0L
            btnEndDate.text = "Set End Date (Optional)"
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
