/*
 * Success callback that shows a short toast saying the given name was removed.
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

class RemovedMemberToast(
    private val ctx: Context,
    private val name: String
) : (Void?) -> Unit {

    override fun invoke(it: Void?) {
        Toast.makeText(ctx, name + " removed", Toast.LENGTH_SHORT).show()
    }
}
