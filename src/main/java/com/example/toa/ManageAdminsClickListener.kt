package com.example.toa

import android.content.Context
import android.content.DialogInterface

/**
 * staticCount and the three lists are those the admins dialog was built with, and which is the
 * tapped item. All go to handleAdminAction.
 */
class ManageAdminsClickListener(
    val staticCount: Int,
    val options: List<*>,
    val fragment: RoomsFragment,
    val room: PrayerRoom,
    val ctx: Context,
    val fixedOptions: List<*>,
    val removableUids: List<*>
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {
        @Suppress("UNCHECKED_CAST")
        ManageAdminsHandler.handleAdminAction(
            staticCount,
            options as List<String>,
            fragment,
            room,
            ctx,
            fixedOptions as List<String>,
            removableUids as List<String>,
            dialog,
            which
        )
    }
}
