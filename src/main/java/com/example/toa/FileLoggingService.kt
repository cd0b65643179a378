/*
 * Mirrors log calls to Logcat and to a dated text file in the app's private files directory. The
 * d, i, w and e methods write to Logcat at once and enqueue a LogEntry. A single daemon thread
 * drains the queue and appends formatted lines, so callers do not wait on disk writes. When the
 * file passes 1 MB it is renamed with a timestamp suffix and writing continues at the same path.
 * Readers return the tail of the current file or up to five recent files, and shutdown stops the
 * writer loop.
 */
package com.example.toa

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class FileLoggingService(private val context: Context) {
    
    companion object {
        private const val TAG = "FileLoggingService"
        private const val LOG_DIR = "toa_logs"
        private const val MAX_LOG_FILE_SIZE = 1024 * 1024 // 1MB
        
        @Volatile
        private var instance: FileLoggingService? = null
        
        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside the lock stops two threads that both saw null from building two
         * instances, each with its own writer thread. Only the first caller's context is kept.
         */
        fun getInstance(context: Context): FileLoggingService {
            return instance ?: synchronized(this) {
                instance ?: FileLoggingService(context).also { instance = it }
            }
        }
    }
    
    /**
     * Hands entries from any calling thread to the writer thread; offer does not block the caller.
     */
    private val logQueue = LinkedBlockingQueue<LogEntry>()
    private var logFile: File? = null
    /**
     * Volatile so the writer thread sees the false set by shutdown without locking.
     */
    @Volatile private var isRunning = true
    private var writerThread: Thread? = null
    
    init {
        initializeLogDir()
        startWriterThread()
    }
    
    private fun initializeLogDir() {
        try {
            val logsDir = File(context.filesDir, LOG_DIR)
            if (!logsDir.exists()) {
                logsDir.mkdirs()
            }
            
            // Create today's log file
            val dateFormat = SimpleDateFormat("yyyy-MM-dd", Locale.US)
            // The date is taken only here, so entries go to this file until initializeLogDir runs
            // again, at construction or in clearLogs.
            val todayStr = dateFormat.format(Date())
            logFile = File(logsDir, "toa_$todayStr.log")
            
            Log.d(TAG, "✅ Log directory initialized: ${logFile?.absolutePath}")
        } catch (e: Exception) {
            Log.e(TAG, "❌ Failed to initialize log directory", e)
        }
    }
    
    private fun startWriterThread() {
        writerThread = thread(name = "ToaLogWriter", isDaemon = true) {
            while (isRunning) {
                try {
                    // A 500 ms poll timeout, rather than a blocking take, lets the loop recheck
                    // isRunning at least twice a second so shutdown can end it.
                    val entry = logQueue.poll(500, TimeUnit.MILLISECONDS)
                    if (entry != null) {
                        writeToFile(entry)
                    }
                } catch (e: Exception) {
                    // Catching here keeps the writer thread alive after any single failure.
                    Log.e(TAG, "Error in log writer thread", e)
                }
            }
        }
    }
    
    private fun writeToFile(entry: LogEntry) {
        try {
            val file = logFile ?: return
            
            // Check file size and rotate if needed
            if (file.exists() && file.length() > MAX_LOG_FILE_SIZE) {
                rotateLogFile()
            }
            
            // Only the writer thread calls this method, so this formatter is never shared between
            // threads.
            val timeFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)
            val timeStr = timeFormat.format(entry.timestamp)
            val logLine = "[$timeStr] [${entry.level}] [${entry.tag}] ${entry.message}\n"
            
            file.appendText(logLine)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to write to log file", e)
        }
    }
    
    private fun rotateLogFile() {
        try {
            val file = logFile ?: return
            val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US)
            val timestamp = dateFormat.format(Date())
            
            val backupFile = File(file.parentFile, "${file.nameWithoutExtension}_$timestamp.log")
            // If the rename returns false, the file stays in place and rotation is attempted again
            // on the next write.
            file.renameTo(backupFile)
            
            // Keep the original path; the next write starts a fresh file there
            logFile = file
            Log.d(TAG, "Log file rotated to: ${backupFile.name}")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to rotate log file", e)
        }
    }
    
    fun d(tag: String, message: String) {
        Log.d(tag, message)
        // The LogEntry timestamp is taken here on the caller's thread, so file times show when the
        // call was made, not when the line was written.
        logQueue.offer(LogEntry("DEBUG", tag, message))
    }
    
    fun i(tag: String, message: String) {
        Log.i(tag, message)
        logQueue.offer(LogEntry("INFO", tag, message))
    }
    
    fun w(tag: String, message: String) {
        Log.w(tag, message)
        logQueue.offer(LogEntry("WARN", tag, message))
    }
    
    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        // The stack trace is folded into the message, so a single entry spans several lines in the
        // file.
        val fullMessage = if (throwable != null) {
            "$message\n${throwable.stackTraceToString()}"
        } else {
            message
        }
        logQueue.offer(LogEntry("ERROR", tag, fullMessage))
    }
    
    fun getLogs(lines: Int = 500): String {
        return try {
            val file = logFile ?: return "No log file found"
            val allLines = file.readLines()
            val recentLines = if (allLines.size > lines) {
                allLines.takeLast(lines)
            } else {
                allLines
            }
            recentLines.joinToString("\n")
        } catch (e: Exception) {
            "Error reading logs: ${e.message}"
        }
    }
    
    fun getAllLogs(): String {
        return try {
            val logsDir = File(context.filesDir, LOG_DIR)
            if (!logsDir.exists()) return "No logs directory"
            
            // The extension filter also matches rotated backups; files are ordered by most recent
            // modification, and at most five are joined under name headers.
            val logFiles = logsDir.listFiles { file -> 
                file.extension == "log" 
            }?.sortedByDescending { it.lastModified() } ?: emptyList()
            
            val allLogs = StringBuilder()
            logFiles.take(5).forEach { file ->
                allLogs.append("=== ${file.name} ===\n")
                allLogs.append(file.readText())
                allLogs.append("\n\n")
            }
            
            allLogs.toString()
        } catch (e: Exception) {
            "Error reading all logs: ${e.message}"
        }
    }
    
    fun clearLogs() {
        try {
            val logsDir = File(context.filesDir, LOG_DIR)
            logsDir.listFiles()?.forEach { file ->
                if (file.extension == "log") {
                    file.delete()
                }
            }
            // Recreates the directory if needed and resets logFile to today's name; the file
            // itself appears on the next append.
            initializeLogDir()
            Log.d(TAG, "✅ Logs cleared")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to clear logs", e)
        }
    }
    
    @Throws(InterruptedException::class)
    fun shutdown() {
        isRunning = false
        // Waits at most 5 seconds for the loop to see the flag, which can take one 500 ms poll
        // plus any write in progress.
        writerThread?.join(5000)
    }
    
    /**
     * Record passed through the queue; the d, i, w and e methods set level to DEBUG, INFO, WARN or
     * ERROR.
     */
    data class LogEntry(
        val level: String,
        val tag: String,
        val message: String,
        val timestamp: Long = System.currentTimeMillis()
    )
}
