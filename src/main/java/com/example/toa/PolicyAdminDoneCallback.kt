/*
 * Success handler for switching the room policy to admin-only; it updates only the status line.
 */
package com.example.toa

internal class PolicyAdminDoneCallback(
        private val fragment: BroadcastFragment
) : (Void?) -> Unit {
    override fun invoke(ignored: Void?) {
        fragment.tvBroadcastStatus.text = "Policy updated to Admin only"
    }
}
