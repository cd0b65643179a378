/*
 * Success handler for the open policy, reporting the radius given at construction with an "m"
 * suffix.
 */
package com.example.toa

internal class RadiusPolicyDoneCallback(
        private val fragment: BroadcastFragment,
        private val radius: Int
) : (Void?) -> Unit {
    override fun invoke(ignored: Void?) {
        fragment.tvBroadcastStatus.text = "Policy set to Open (start ${radius}m)"
    }
}
