/*
 * Success callback that shows an "Admin added" toast every time it runs, whether or not any screen
 * is still attached.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

class AdminAddedToast(private val ctx: Context) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Toast.makeText(ctx, "✅ Admin added", Toast.LENGTH_SHORT).show()
    }
}
