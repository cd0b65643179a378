/*
 * Shows AppLogger's in-memory entries in a text view and refreshes them once a second while the
 * view exists. A spinner selects a level filter. The view shows at most the 50 newest matching
 * entries, while the counters always count the full log. Clear empties AppLogger's memory buffer,
 * and Export writes a file through AppLogger and offers it to other apps through a FileProvider
 * share chooser. onViewCreated starts the refresh loop and onDestroyView cancels it.
 */
package com.example.toa

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.Button
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.core.content.FileProvider
import androidx.fragment.app.Fragment

/**
 * LogsFragment - Displays real-time application logs
 */
class LogsFragment : Fragment() {

    /**
     * The view fields are bound in onViewCreated. Any use before that throws.
     */
    private lateinit var tvLogs: TextView
    private lateinit var tvTotalLogs: TextView
    private lateinit var tvDebugLogs: TextView
    private lateinit var tvWarnings: TextView
    private lateinit var tvErrors: TextView
    private lateinit var filterLevel: Spinner
    private lateinit var btnClear: Button
    private lateinit var btnExport: Button

    /**
     * Shared AppLogger instance. Every refresh reads its entries again.
     */
    private val logger = AppLogger.get()
    /**
     * Main-looper handler, so refreshLogs updates the views on the UI thread.
     */
    private val updateHandler = Handler(Looper.getMainLooper())
    private var updateRunnable: Runnable? = null
    /**
     * Level name passed to getLogsByLevel, or ALL for the unfiltered list.
     */
    private var currentFilter = "ALL"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_logs, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Initialize views
        tvLogs = view.findViewById(R.id.tvLogs)
        tvTotalLogs = view.findViewById(R.id.tvTotalLogs)
        tvDebugLogs = view.findViewById(R.id.tvDebugLogs)
        tvWarnings = view.findViewById(R.id.tvWarnings)
        tvErrors = view.findViewById(R.id.tvErrors)
        filterLevel = view.findViewById(R.id.filterLevel)
        btnClear = view.findViewById(R.id.btnClear)
        btnExport = view.findViewById(R.id.btnExport)

        // Setup filter spinner
        setupFilters()

        // Setup buttons
        setupButtons()

        // Start auto-refresh
        startAutoRefresh()

        // Initial load
        refreshLogs()
    }

    private fun setupFilters() {
        filterLevel.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                // Positions map to levels by index: 0 all, 1 debug, 2 info, 3 warn, 4 error, and
                // anything else all. Each selection refreshes at once rather than waiting for the
                // next tick.
                currentFilter = when (position) {
                    0 -> "ALL"
                    1 -> "DEBUG"
                    2 -> "INFO"
                    3 -> "WARN"
                    4 -> "ERROR"
                    else -> "ALL"
                }
                refreshLogs()
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {}
        }
    }

    private fun setupButtons() {
        btnClear.setOnClickListener {
            // Only the memory buffer is cleared. refreshLogs right below replaces the "Logs
            // cleared" text with the empty-filter message or whatever was logged since.
            logger.clearMemoryLogs()
            tvLogs.text = "Logs cleared"
            Toast.makeText(requireContext(), "Logs cleared from memory", Toast.LENGTH_SHORT).show()
            refreshLogs()
        }

        btnExport.setOnClickListener {
            exportLogs()
        }
    }

    private fun startAutoRefresh() {
        // Self-rescheduling loop, 1,000 ms apart. Its first run is posted at once, and
        // onViewCreated also calls refreshLogs directly.
        updateRunnable = object : Runnable {
            override fun run() {
                refreshLogs()
                updateHandler.postDelayed(this, 1000) // Update every 1 second
            }
        }
        updateRunnable?.let { updateHandler.post(it) }
    }

    private fun refreshLogs() {
        try {
            val logs = when (currentFilter) {
                "ALL" -> logger.getAllLogs()
                "DEBUG" -> logger.getLogsByLevel("DEBUG")
                "INFO" -> logger.getLogsByLevel("INFO")
                "WARN" -> logger.getLogsByLevel("WARN")
                "ERROR" -> logger.getLogsByLevel("ERROR")
                else -> logger.getAllLogs()
            }

            // Format and display logs
            val displayLogs = logs.takeLast(50) // Show last 50 logs
            // Example: 120 WARN entries under the WARN filter show the newest 50, oldest first.
            val logsText = if (displayLogs.isEmpty()) {
                "No logs found for current filter"
            } else {
                // Each line is icon, timestamp, [tag] and message. Levels other than the four
                // known ones get a white circle.
                displayLogs.joinToString("\n") { entry ->
                    val levelIcon = when (entry.level) {
                        "DEBUG" -> "🔵"
                        "INFO" -> "🟢"
                        "WARN" -> "🟡"
                        "ERROR" -> "🔴"
                        else -> "⚪"
                    }
                    "$levelIcon ${entry.timestamp} [${entry.tag}] ${entry.message}"
                }
            }

            tvLogs.text = logsText

            // Update statistics
            val allLogs = logger.getAllLogs()
            // Counts come from the full log, not the filtered list. INFO entries are counted only
            // in the total.
            val debugCount = allLogs.count { it.level == "DEBUG" }
            val warnCount = allLogs.count { it.level == "WARN" }
            val errorCount = allLogs.count { it.level == "ERROR" }

            tvTotalLogs.text = "${allLogs.size} logs"
            tvDebugLogs.text = "$debugCount"
            tvWarnings.text = "$warnCount"
            tvErrors.text = "$errorCount"

        } catch (e: Exception) {
            // A failure is only logged, and the next tick tries again.
            Log.e("LogsFragment", "Error refreshing logs: ${e.message}")
        }
    }

    private fun exportLogs() {
        try {
            // AppLogger returns null when the export fails, which shows the short failure toast.
            val exportFile = logger.exportLogsToFile()
            if (exportFile != null) {
                // The authority is the package name plus .fileProvider and must match the provider
                // declared for the app. Otherwise getUriForFile throws, and the catch below shows
                // the error toast.
                val uri = FileProvider.getUriForFile(
                    requireContext(),
                    "${requireContext().packageName}.fileProvider",
                    exportFile
                )

                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_STREAM, uri)
                    putExtra(Intent.EXTRA_SUBJECT, "Toa App Logs Export")
                    // Grants the receiving app read access to the content URI.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                }

                startActivity(Intent.createChooser(intent, "Share logs"))

                Toast.makeText(requireContext(), "Logs exported: ${exportFile.absolutePath}", Toast.LENGTH_LONG).show()
            } else {
                Toast.makeText(requireContext(), "Failed to export logs", Toast.LENGTH_SHORT).show()
            }
        } catch (e: Exception) {
            Log.e("LogsFragment", "Error exporting logs: ${e.message}")
            Toast.makeText(requireContext(), "Error exporting logs: ${e.message}", Toast.LENGTH_SHORT).show()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the loop. Without this, the runnable would keep updating the old TextViews after
        // the view is gone.
        updateRunnable?.let { updateHandler.removeCallbacks(it) }
    }
}
