/*
 * Shows a saved toast, then, only when the auto-queue checkbox is ticked, asks the fragment to
 * confirm filling the room's queue using the params passed in.
 */
package com.example.toa

import android.content.Context
import android.widget.CheckBox
import android.widget.Toast

internal class PrayerSettingsSavedCallback(
    private val ctx: Context,
    private val cbAutoQueue: CheckBox,
    private val fragment: RoomsFragment,
    private val room: PrayerRoom,
    private val params: PrayerTimeCalculator.Params
) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Toast.makeText(ctx, "✅ Prayer time settings saved", Toast.LENGTH_SHORT).show()
        if (cbAutoQueue.isChecked) fragment.confirmFillQueue(room, params)
    }
}
