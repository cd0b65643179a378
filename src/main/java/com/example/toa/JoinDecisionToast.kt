/*
 * Toast shown after a join request is decided. Its message depends on approve and names the
 * requester; a null name appears as "null".
 */
package com.example.toa

import android.content.Context
import android.widget.Toast

class JoinDecisionToast(private val ctx: Context, private val approve: Boolean, private val name: String?) : (Void?) -> Unit {
    override fun invoke(it: Void?) {
        Toast.makeText(ctx, if (approve) "✅ $name is now a member" else "Declined $name's request", Toast.LENGTH_SHORT).show()
    }
}
