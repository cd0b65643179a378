/*
 * Dialog button listener for editing a room. It holds the edit dialog's EditText views, the room
 * and the fragment, and forwards them with the dialog and button index to
 * RoomsFragment.saveRoomEdits.
 */
package com.example.toa

import android.content.DialogInterface
import android.widget.EditText

class SaveRoomEditsClickListener(
    val nameInput: EditText,
    val addressInput: EditText,
    val capacityInput: EditText,
    val room: PrayerRoom,
    val notesInput: EditText,
    val phoneInput: EditText,
    val emailInput: EditText,
    val websiteInput: EditText,
    val fragment: RoomsFragment
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The views themselves are passed, not their text, so the values can be read at tap time.
        RoomsFragment.saveRoomEdits(
            nameInput,
            addressInput,
            capacityInput,
            room,
            notesInput,
            phoneInput,
            emailInput,
            websiteInput,
            fragment,
            dialog,
            which
        )
    }
}
