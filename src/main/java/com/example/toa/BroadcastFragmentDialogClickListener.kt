package com.example.toa

import android.content.DialogInterface
import android.widget.EditText

/**
 * Keeps references to the seven dialog fields and hands them, with the pressed button, to
 * BroadcastFragment.confirmRoomDialog.
 */
class BroadcastFragmentDialogClickListener(
        private val editText0: EditText,
        private val editText1: EditText,
        private val editText2: EditText,
        private val editText3: EditText,
        private val editText4: EditText,
        private val editText5: EditText,
        private val editText6: EditText,
        private val fragment: BroadcastFragment
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // which identifies the pressed button and is passed through unchanged.
        BroadcastFragment.confirmRoomDialog(
                editText0, editText1, editText2, editText3, editText4, editText5, editText6,
                fragment, dialog, which
        )
    }
}
