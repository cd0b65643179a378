/*
 * Toasts the silent zone result: metres equal to 0 reports the zone as off, otherwise the message
 * shows the metres value.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

internal class SilentZoneCallback(private val ctx: Context, private val metres: Int?) : (Void?) -> Unit {
    override fun invoke(ignored: Void?) {
        val msg = if (metres == 0) "🔇 Silent zone off" else "🔇 Silent zone set to ${metres} m"
        Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show()
    }
}
