/*
 * Success callback that shows a short toast reporting the given room as deleted, quoting its name.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

class RoomDeletedToast(private val ctx: Context, private val room: PrayerRoom) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Toast.makeText(ctx, "\uD83D\uDDD1\uFE0F \"${room.name}\" deleted", Toast.LENGTH_SHORT).show()
    }
}
