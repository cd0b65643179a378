/*
 * Dialog button listener for room settings. It holds two spinners, a checkbox, the array of
 * PrayerTimeCalculator methods, four text inputs, the room, the fragment and a context, and
 * forwards them to RoomsFragment.saveRoomSettings.
 */
package com.example.toa

import android.content.Context
import android.content.DialogInterface
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

class SaveRoomSettingsClickListener(
    val methodSpinner: Spinner,
    val methods: Array<PrayerTimeCalculator.Method>,
    val checkBox: CheckBox,
    val fragment: RoomsFragment,
    val room: PrayerRoom,
    val kindSpinner: Spinner,
    val nameInput: EditText,
    val addressInput: EditText,
    val capacityInput: EditText,
    val notesInput: EditText,
    val context: Context
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The dialog and the tapped button index go last, after the captured views. Because the
        // views are passed live, their current selections and text are still available when this
        // runs.
        RoomsFragment.saveRoomSettings(
            methodSpinner,
            methods,
            checkBox,
            fragment,
            room,
            kindSpinner,
            nameInput,
            addressInput,
            capacityInput,
            notesInput,
            context,
            dialog,
            which
        )
    }
}
