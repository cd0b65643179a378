/*
 * Success callback that confirms an admin was added with a short toast, but only while the Rooms
 * fragment is still attached.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

class AdminAddedCallback(private val fragment: RoomsFragment, private val ctx: Context) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        // When the fragment has been detached, nothing is shown.
        if (fragment.isAdded) {
            Toast.makeText(ctx, "✅ Admin added", Toast.LENGTH_SHORT).show()
        }
    }
}
