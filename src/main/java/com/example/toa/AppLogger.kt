/*
 * Keeps a bounded in-memory log and mirrors every entry to Android's system log and to a daily
 * file under filesDir/logs. Each call to log() stores the entry in the queue and then posts the
 * file append to the main looper, so appends run one at a time, in the order they were posted. A
 * day's file is renamed to a millisecond-stamped name once it grows past 5 MB. Files older than
 * ten days are deleted when the logger is built. AppLogger.init must run before AppLogger.get,
 * which throws otherwise.
 */
package com.example.toa

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * AppLogger - Custom logging utility for the Audio streaming App
 *
 * Keeps an in-memory log and a file-persisted log for troubleshooting.
 */
class AppLogger(context: Context) {

    /**
     * Holding the application context means the process-wide singleton never keeps an Activity
     * alive.
     */
    private val context: Context = context.applicationContext

    // Configuration
    private val maxLogSize = 5_000_000L // 5 MB
    private val maxInMemoryLogs = 1000

    // Storage
    private val inMemoryLogs = ConcurrentLinkedQueue<LogEntry>()
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US)
    private val fileHandler = Handler(Looper.getMainLooper())

    // Log file management
    private val logDirectory: File = File(context.filesDir, "logs").apply {
        if (!exists()) mkdirs()
    }

    init {
        cleanOldLogs(10)
        Log.d("AppLogger", "✅ AppLogger initialized at ${logDirectory.absolutePath}")
    }

    // ==================== Log Levels ====================
    fun d(tag: String, message: String) = log("DEBUG", tag, message)
    fun i(tag: String, message: String) = log("INFO", tag, message)
    fun w(tag: String, message: String) = log("WARN", tag, message)
    fun e(tag: String, message: String) = log("ERROR", tag, message)

    // ==================== Main Logging ====================
    private fun log(level: String, tag: String, message: String) {
        // SimpleDateFormat is not thread-safe, and any thread may log.
        val timestamp = synchronized(dateFormatter) { dateFormatter.format(Date()) }
        val logEntry = LogEntry(timestamp, tag, level, message)

        // Add to in-memory logs
        inMemoryLogs.add(logEntry)
        // Only one entry is dropped per call, the oldest, so after a quiet single-threaded run the
        // queue settles at 1000 entries.
        if (inMemoryLogs.size > maxInMemoryLogs) {
            inMemoryLogs.poll()
        }

        // Log to system
        when (level) {
            "ERROR" -> Log.e(tag, message)
            "WARN" -> Log.w(tag, message)
            "INFO" -> Log.i(tag, message)
            "DEBUG" -> Log.d(tag, message)
            else -> Log.v(tag, message)
        }

        // Write to file (posted to the main looper)
        fileHandler.post {
            // This runs on the main thread, so a failed write is only logged and never reaches the
            // caller of d/i/w/e.
            try {
                writeToFile(logEntry)
            } catch (e: Exception) {
                Log.e("AppLogger", "Failed to write log to file: ${e.message}")
            }
        }
    }

    private fun writeToFile(entry: LogEntry) {
        try {
            val logFile = getCurrentLogFile()

            // Check file size and rotate if needed
            if (logFile.exists() && logFile.length() > maxLogSize) {
                // After the rename, appendText below creates a fresh file under the same date
                // name.
                rotateLogFile()
            }

            // Append to file
            logFile.appendText("${entry}\n")
        } catch (e: Exception) {
            Log.e("AppLogger", "Error writing log to file: ${e.message}")
        }
    }

    private fun getCurrentLogFile(): File {
        // The name follows the device's local date, so the first write after midnight starts a new
        // file.
        val date = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        return File(logDirectory, "app_${date}.log")
    }

    private fun rotateLogFile() {
        val currentFile = getCurrentLogFile()
        val rotatedFile = File(logDirectory, "app_${System.currentTimeMillis()}.log")
        currentFile.renameTo(rotatedFile)
    }

    // ==================== Public API ====================
    fun getAllLogs(): List<LogEntry> = inMemoryLogs.toList()

    fun getRecentLogs(count: Int = 100): List<LogEntry> {
        val logs = inMemoryLogs.toList()
        // With 250 entries and count 100, the first 150 are dropped and the last 100 returned. If
        // count exceeds the size, all entries are returned.
        return logs.drop(maxOf(0, logs.size - count))
    }

    fun getLogsByTag(tag: String): List<LogEntry> {
        // Matching is a case-insensitive substring test, so "net" matches the tags "Network" and
        // "NET_IO".
        return inMemoryLogs.filter { it.tag.contains(tag, ignoreCase = true) }
    }

    fun getLogsByLevel(level: String): List<LogEntry> {
        // Only the argument is uppercased, so "warn" matches stored "WARN" entries.
        return inMemoryLogs.filter { it.level == level.uppercase() }
    }

    fun exportLogsToFile(): File? {
        return try {
            // The export is written to the log directory, so cleanOldLogs also removes it once it
            // is ten days old.
            val exportFile = File(logDirectory, "export_${System.currentTimeMillis()}.txt")
            val logs = getAllLogs()
            exportFile.writeText(logs.joinToString("\n") { it.toString() })
            exportFile
        } catch (e: Exception) {
            Log.e("AppLogger", "Failed to export logs: ${e.message}")
            null
        }
    }

    fun clearMemoryLogs() {
        inMemoryLogs.clear()
        Log.d("AppLogger", "In-memory logs cleared")
    }

    fun getLogDir(): File {
        return logDirectory
    }

    // ==================== Maintenance ====================
    private fun cleanOldLogs(daysToKeep: Int) {
        // For 10 days the offset is 864,000,000 ms.
        val cutoffTime = System.currentTimeMillis() - (daysToKeep * 24 * 60 * 60 * 1000)
        // Every file is checked by modification time, whether a daily, rotated or export file; a
        // null listing deletes nothing.
        logDirectory.listFiles()?.forEach { file ->
            if (file.lastModified() < cutoffTime) {
                file.delete()
            }
        }
    }

    // ==================== Data Class ====================
    data class LogEntry(
        val timestamp: String,
        val tag: String,
        val level: String,
        val message: String
    ) {
        /**
         * This format is used for each file line and for each exported line, e.g. "[ts] [WARN]
         * Net: timeout".
         */
        override fun toString(): String {
            return "[$timestamp] [$level] $tag: $message"
        }
    }

    companion object {
        @Volatile
        private var instance: AppLogger? = null

        fun init(context: Context): AppLogger {
            // Double-checked locking; once an instance exists, later calls return it and ignore
            // the context they pass.
            return instance ?: synchronized(this) {
                instance ?: AppLogger(context).also { instance = it }
            }
        }

        fun get(): AppLogger {
            return instance ?: throw RuntimeException(
                "AppLogger not initialized. Call AppLogger.init(context) first."
            )
        }
    }
}
