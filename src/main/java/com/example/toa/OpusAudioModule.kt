package com.example.toa

import android.content.Context
import android.media.MediaPlayer
import android.media.MediaRecorder

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * OpusAudioModule
 * 
 * Records microphone audio to Opus (Ogg container) files
 * and plays audio files back.
 */
class OpusAudioModule(private val context: Context) {
    
    private var mediaRecorder: MediaRecorder? = null
    private var mediaPlayer: MediaPlayer? = null
    private var recordingFile: File? = null
    private var isRecording = false
    private var isPlaying = false
    
    private fun getRecordingsDir(): File {
        val dir = File(context.getExternalFilesDir(null), "toa_recordings")
        if (!dir.exists()) dir.mkdirs()
        return dir
    }
    
    /**
     * Start recording audio to Opus format
     * Records directly to .opus
     */
    fun startOpusRecording(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            // Only one recording runs at a time. A second start reports an error and leaves the
            // current recording untouched.
            if (isRecording) {
                onError("Recording already in progress")
                return
            }
            
            // Names have one-second resolution, so two recordings started in the same second get
            // the same file name. Locale.US keeps the digits ASCII.
            val timestamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US)
                .format(Date())
            recordingFile = File(getRecordingsDir(), "opus_$timestamp.opus")
            
            // MediaRecorder requires this order: source, then output format, then encoder and its
            // settings, then prepare(). A different order throws IllegalStateException. OGG output
            // and the OPUS encoder need API 29 or later.
            mediaRecorder = MediaRecorder().apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.OGG)
                setAudioEncoder(MediaRecorder.AudioEncoder.OPUS)
                setAudioSamplingRate(16000)
                setAudioEncodingBitRate(96000)
                setOutputFile(recordingFile!!.absolutePath)
            }
            mediaRecorder!!.prepare()
            mediaRecorder!!.start()
            
            // The flag is set only after start() succeeds, so a failed start still allows a new
            // attempt.
            isRecording = true
            onSuccess(recordingFile!!.absolutePath)
        } catch (e: Exception) {
            // A recorder that failed to prepare or start is not kept.
            mediaRecorder?.release()
            mediaRecorder = null
            onError("Failed to start recording: ${e.message}")
        }
    }
    
    /**
     * Stop recording and return Opus file path
     */
    fun stopOpusRecording(
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit
    ) {
        try {
            if (!isRecording) {
                onError("No recording in progress")
                return
            }
            
            mediaRecorder?.apply {
                // stop() throws a RuntimeException when no audio was captured, for example right
                // after start. That error reaches onError, and the recorder is released there.
                stop()
                release()
            }
            mediaRecorder = null
            isRecording = false
            
            if (recordingFile != null) {
                onSuccess(recordingFile!!.absolutePath)
            } else {
                onError("Recording file not found")
            }
        } catch (e: Exception) {
            mediaRecorder?.release()
            mediaRecorder = null
            isRecording = false
            onError("Failed to stop recording: ${e.message}")
        }
    }
    
    /**
     * Play Opus audio file
     */
    fun playOpusFile(
        filePath: String,
        onSuccess: () -> Unit,
        onError: (String) -> Unit,
        onComplete: (() -> Unit)? = null
    ) {
        try {
            // Stop previous playback if any; a player that finished is released too
            if (mediaPlayer != null) {
                if (isPlaying) mediaPlayer?.stop()
                mediaPlayer?.release()
                isPlaying = false
            }
            
            // Held before the file is opened, so a file that fails to open still has its player
            // released.
            mediaPlayer = MediaPlayer()
            mediaPlayer!!.apply {
                setDataSource(filePath)
                // prepare() is synchronous and blocks the calling thread until the file is ready.
                prepare()
                start()
            }
            
            isPlaying = true
            
            // Completion clears isPlaying but keeps mediaPlayer, so stopPlayback later releases it
            // without calling stop().
            mediaPlayer?.setOnCompletionListener {
                isPlaying = false
                onComplete?.invoke()
            }
            
            onSuccess()
        } catch (e: Exception) {
            mediaPlayer?.release()
            mediaPlayer = null
            onError("Failed to play audio: ${e.message}")
        }
    }
    
    /**
     * Stop playback
     */
    fun stopPlayback() {
        try {
            mediaPlayer?.apply {
                // Calling stop() on a player that has already completed is skipped; it is released
                // directly.
                if (isPlaying) stop()
                release()
            }
            mediaPlayer = null
            isPlaying = false
        } catch (e: Exception) {
            // Silent fail
        }
    }
    
    /**
     * Release resources
     */
    fun release() {
        // Playback is stopped first, then any active recording is stopped and the recorder
        // released.
        stopPlayback()
        if (isRecording) {
            try {
                mediaRecorder?.apply {
                    stop()
                    release()
                }
            } catch (e: Exception) {
                // A stop with no audio captured throws: the recorder is still released.
                mediaRecorder?.release()
            }
            mediaRecorder = null
            isRecording = false
        }
    }
    
    fun isCurrentlyRecording(): Boolean = isRecording
    fun isCurrentlyPlaying(): Boolean = isPlaying
}
