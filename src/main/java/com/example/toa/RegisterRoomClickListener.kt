/*
 * Dialog button listener that holds seven room fields and the fragment. On each click it hands
 * them, with the dialog and the pressed button's code, to BroadcastFragment.confirmRoomDialog.
 */
package com.example.toa

import android.content.DialogInterface
import android.widget.EditText

class RegisterRoomClickListener(
        private val etRoomName: EditText,
        private val etAddress: EditText,
        private val etLat: EditText,
        private val etLng: EditText,
        private val etRadius: EditText,
        private val etQueueRadius: EditText,
        private val etStartRadius: EditText,
        private val fragment: BroadcastFragment
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        BroadcastFragment.confirmRoomDialog(
                etRoomName, etAddress, etLat, etLng, etRadius, etQueueRadius, etStartRadius,
                fragment, dialog, which
        )
    }
}
