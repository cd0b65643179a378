/*
 * Loads cached broadcast history records, aggregates them into totals, an average, the top prayer
 * type and room, and per-prayer and per-quality counts, and shows them on this fragment's screen.
 * onViewCreated binds every view field and only then starts loadAnalytics on a coroutine scope
 * running on the main thread. loadAnalytics fills the summary text views itself and hands the two
 * lists to updatePrayerStats and updateQualityStats, which rebuild their rows in code. Empty
 * history or any exception while loading falls back to showNoDataState, and the scope is cancelled
 * in onDestroy.
 */
package com.example.toa

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Analytics Fragment - Display broadcast statistics and insights
 */
class AnalyticsFragment : Fragment() {
    
    private lateinit var tvTotalBroadcasts: TextView
    private lateinit var tvTotalListeners: TextView
    private lateinit var tvAverageListeners: TextView
    private lateinit var tvMostPopularPrayer: TextView
    private lateinit var tvFavoriteRoom: TextView
    private lateinit var tvTotalPlayTime: TextView
    private lateinit var containerPrayerStats: LinearLayout
    private lateinit var containerQualityStats: LinearLayout
    /**
     * Main dispatcher plus a plain Job, so coroutine bodies can write to views directly, and
     * cancelling the scope in onDestroy stops any load still running.
     */
    private val scope = CoroutineScope(Dispatchers.Main + Job())

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_analytics, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        tvTotalBroadcasts = view.findViewById(R.id.tvTotalBroadcasts)
        tvTotalListeners = view.findViewById(R.id.tvTotalListeners)
        tvAverageListeners = view.findViewById(R.id.tvAverageListeners)
        tvMostPopularPrayer = view.findViewById(R.id.tvMostPopularPrayer)
        tvFavoriteRoom = view.findViewById(R.id.tvFavoriteRoom)
        tvTotalPlayTime = view.findViewById(R.id.tvTotalPlayTime)
        containerPrayerStats = view.findViewById(R.id.containerPrayerStats)
        containerQualityStats = view.findViewById(R.id.containerQualityStats)
        
        // Must run after every findViewById above, since loadAnalytics writes to these lateinit
        // fields and would throw if any were still unset.
        loadAnalytics()
    }

    private fun loadAnalytics() {
        scope.launch {
            try {
                // With no attached context the coroutine returns silently, leaving the layout's
                // own default texts in place.
                val cacheManager = context?.let { OfflineCacheManager.getInstance(it) } ?: return@launch
                val broadcasts = cacheManager.getRecentBroadcasts(500)
                
                // This early return also keeps the integer division below from ever dividing by
                // zero.
                if (broadcasts.isEmpty()) {
                    showNoDataState()
                    return@launch
                }
                
                val totalBroadcasts = broadcasts.size
                val totalListeners = broadcasts.sumOf { it.listenersCount }
                // Integer division truncates, e.g. 7 listeners over 2 broadcasts shows 3.
                val averageListeners = totalListeners / totalBroadcasts
                val totalPlayTime = broadcasts.sumOf { it.duration }
                // Counts broadcasts per prayer type and keeps the key with the highest count; on a
                // tie maxByOrNull keeps the first maximal entry in map order.
                val mostPopularPrayer = broadcasts.groupingBy { it.prayerType }.eachCount()
                    .maxByOrNull { it.value }?.key ?: "N/A"
                val favoriteRoom = broadcasts.groupingBy { it.roomId }.eachCount()
                    .maxByOrNull { it.value }?.key
                val qualityMap = broadcasts.groupingBy { it.quality }.eachCount()
                
                tvTotalBroadcasts.text = totalBroadcasts.toString()
                tvTotalListeners.text = totalListeners.toString()
                tvAverageListeners.text = averageListeners.toString()
                tvMostPopularPrayer.text = mostPopularPrayer
                tvFavoriteRoom.text = favoriteRoom ?: "N/A"
                tvTotalPlayTime.text = formatDuration(totalPlayTime)
                
                // Update prayer stats
                updatePrayerStats(broadcasts)
                
                // Update quality stats
                updateQualityStats(qualityMap)
                
            } catch (e: Exception) {
                e.printStackTrace()
                showNoDataState()
            }
        }
    }

    /**
     * Rebuilds the prayer list as one horizontal row per prayer type, ordered from most to fewest
     * broadcasts.
     */
    private fun updatePrayerStats(broadcasts: List<BroadcastHistoryEntity>) {
        // Clearing first keeps repeated loads from stacking duplicate rows.
        containerPrayerStats.removeAllViews()
        
        val prayerMap = broadcasts.groupingBy { it.prayerType }.eachCount()
        val sorted = prayerMap.entries.sortedByDescending { it.value }
        
        sorted.forEach { (prayer, count) ->
            val statView = LinearLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    // Margins and padding here are raw pixels, not dp, so their on-screen size
                    // varies with screen density.
                    setMargins(0, 8, 0, 8)
                }
                orientation = LinearLayout.HORIZONTAL
                gravity = android.view.Gravity.CENTER_VERTICAL
                setPadding(12, 12, 12, 12)
                setBackgroundColor(0xFFF5F5F5.toInt())
            }
            
            val tvPrayer = TextView(requireContext()).apply {
                text = prayer
                textSize = 14f
                setTextColor(0xFF333333.toInt())
                // Zero width with weight 1 lets the prayer name take all leftover width, pushing
                // the count to the row's right edge.
                layoutParams = LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                    weight = 1f
                }
            }
            
            val tvCount = TextView(requireContext()).apply {
                text = "$count broadcasts"
                textSize = 12f
                setTextColor(0xFF1F7F4D.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
            }
            
            statView.addView(tvPrayer)
            statView.addView(tvCount)
            containerPrayerStats.addView(statView)
        }
    }

    /**
     * Rebuilds the quality list as one vertical card per quality value, ordered by count, each
     * showing its share of all counted broadcasts.
     */
    private fun updateQualityStats(qualityMap: Map<String, Int>) {
        containerQualityStats.removeAllViews()
        
        val sorted = qualityMap.entries.sortedByDescending { it.value }
        
        // The percentage is truncated per row, e.g. counts 2 and 1 give 66% and 33%, so the shown
        // shares can total under 100.
        sorted.forEach { (quality, count) ->
            val percentage = (count * 100) / qualityMap.values.sum()
            
            val statView = LinearLayout(requireContext()).apply {
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    setMargins(0, 8, 0, 8)
                }
                orientation = LinearLayout.VERTICAL
                setPadding(12, 12, 12, 12)
                setBackgroundColor(0xFFF5F5F5.toInt())
            }
            
            val tvLabel = TextView(requireContext()).apply {
                // The label is the quality key uppercased with " Quality" appended.
                text = "${quality.uppercase()} Quality"
                textSize = 14f
                setTypeface(typeface, android.graphics.Typeface.BOLD)
                setTextColor(0xFF333333.toInt())
            }
            
            val tvProgress = TextView(requireContext()).apply {
                text = "$count broadcasts ($percentage%)"
                textSize = 12f
                setTextColor(0xFF666666.toInt())
                layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = 4
                }
            }
            
            statView.addView(tvLabel)
            statView.addView(tvProgress)
            containerQualityStats.addView(statView)
        }
    }

    /**
     * Used for both empty history and load failures; it sets only these five text views and leaves
     * the favorite room text and both stat lists unchanged.
     */
    private fun showNoDataState() {
        tvTotalBroadcasts.text = "0"
        tvTotalListeners.text = "0"
        tvAverageListeners.text = "0"
        tvMostPopularPrayer.text = "No data yet"
        tvTotalPlayTime.text = "0s"
    }

    /**
     * Picks the two largest non-zero units and drops the smaller one, e.g. 3725 gives 1h 2m and
     * 125 gives 2m 5s, while 0 gives 0s.
     */
    private fun formatDuration(seconds: Int): String {
        val hours = seconds / 3600
        val minutes = (seconds % 3600) / 60
        val secs = seconds % 60
        return when {
            hours > 0 -> "${hours}h ${minutes}m"
            minutes > 0 -> "${minutes}m ${secs}s"
            else -> "${secs}s"
        }
    }

    /**
     * Cancelling here ends the scope for good, so no further loads can be launched on this
     * instance afterwards.
     */
    override fun onDestroy() {
        super.onDestroy()
        scope.cancel()
    }
}
