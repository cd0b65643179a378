package com.example.toa

import android.content.Context
import android.content.DialogInterface

/**
 * position is the chosen admin row and which is the dialog button. Both go to onAdminClicked
 * together with all three lists.
 */
class ManageAdminsClickListener(
    val position: Int,
    val adminList: List<*>,
    val fragment: RoomsFragment,
    val room: PrayerRoom,
    val ctx: Context,
    val memberList: List<*>,
    val pendingList: List<*>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        // The admins dialog's item handler: staticCount, options, fixedOptions, removableUids.
        @Suppress("UNCHECKED_CAST")
        ManageAdminsHandler.handleAdminAction(
            position,
            adminList as List<String>,
            fragment,
            room,
            ctx,
            memberList as List<String>,
            pendingList as List<String>,
            dialog,
            which
        )
    }
}
