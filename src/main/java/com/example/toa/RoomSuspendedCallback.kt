/*
 * When invoked, shows a short toast on ctx saying the room was suspended.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

internal class RoomSuspendedCallback(private val ctx: Context) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Toast.makeText(ctx, "🚫 Room suspended", Toast.LENGTH_SHORT).show()
    }
}
