/*
 * Success handler that reports all rooms deleted, empties the fragment's room ID and name lists,
 * and then refreshes the spinner adapter so it shows the emptied lists.
 */
package com.example.toa

internal class ClearAllDoneCallback(
        private val fragment: BroadcastFragment
) : (Void?) -> Unit {
    override fun invoke(ignored: Void?) {
        fragment.tvBroadcastStatus.text = "✓ All rooms deleted"
        fragment.roomIds.clear()
        fragment.roomNames.clear()
        fragment.roomSpinnerAdapter.notifyDataSetChanged()
    }
}
