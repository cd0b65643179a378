/*
 * Shows a long toast after a room's access setting changes. The wording depends on whether
 * RoomAccess.isGated reports the value in chosen as gated; the success argument is ignored.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

class AccessChangedToast(private val chosen: String, private val ctx: Context) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        // Any value that isGated rejects gets the public message, so the label is only looked up
        // for gated values.
        val note = if (RoomAccess.isGated(chosen)) "🔒 Now ${RoomAccess.label(chosen)}: only members and admins receive its broadcasts" else "🌐 Room is public again"
        Toast.makeText(ctx, note, Toast.LENGTH_LONG).show()
    }
}
