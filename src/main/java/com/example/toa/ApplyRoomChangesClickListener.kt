/*
 * Dialog button listener that holds a list, a room and seven strings captured when it was built.
 * On a tap it forwards all of them, with the dialog and the tapped button index, to
 * RoomsFragment.applyRoomChanges.
 */
package com.example.toa

import android.content.DialogInterface

class ApplyRoomChangesClickListener(
    val list: List<*>,
    val fragment: RoomsFragment,
    val room: PrayerRoom,
    val name: String,
    val address: String,
    val city: String,
    val notes: String,
    val imam: String,
    val speaker: String,
    val topic: String
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The strings are fixed at construction, so edits made after this listener was created are
        // not seen here.
        RoomsFragment.applyRoomChanges(
            list,
            fragment,
            room,
            name,
            address,
            city,
            notes,
            imam,
            speaker,
            topic,
            dialog,
            which
        )
    }
}
