/*
 * Drives a single screen that records audio to a file through OpusAudioModule, plays it back, and
 * uploads it with FirebaseAudioSync under the room chosen in the speaker spinner. Broadcasts
 * arrive through two listeners. A manual one follows the listener spinner's room and is toggled by
 * the listen button. A second one is attached by GeofenceManager location updates to the first
 * room within 500 metres. Both listeners decode base64 audio into a cache file, play it, and share
 * lastBroadcastTimestamp so that a timestamp already played is skipped. Button enabled states
 * follow the record, stop and play steps, and onDestroy detaches the listeners and releases audio
 * and location resources.
 */
package com.example.toa

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Simple UI demo for Opus audio + Firebase + Geofence broadcast.
 * - Record with Opus
 * - Stop recording, upload to Firebase
 * - Play back recorded audio
 * - Location-based auto-listen: when inside a room geofence, starts listening
 *   and plays new broadcasts from that room's Firebase node.
 */
class MainActivity : AppCompatActivity() {

    private companion object {
        const val TAG = "ToaMainActivity"
        /**
         * Request code passed to requestPermissions; onRequestPermissionsResult ignores results
         * that carry any other code.
         */
        const val PERMISSION_REQUEST_CODE = 100
    }

    /**
     * Created first in onCreate and released in onDestroy; every record, play and stop action goes
     * through it, including auto-played broadcasts.
     */
    private lateinit var opusModule: OpusAudioModule
    private lateinit var recordButton: Button
    private lateinit var stopButton: Button
    private lateinit var playButton: Button
    private lateinit var pauseButton: Button
    private lateinit var uploadButton: Button
    private lateinit var listenButton: Button
    private lateinit var statusText: TextView
    private lateinit var fileInfo: TextView
    private lateinit var broadcastListTitle: TextView
    private lateinit var broadcastList: TextView
    private lateinit var roomSpinner: Spinner  // speaker selects room
    private lateinit var listenerRoomSpinner: Spinner  // listener selects room
    private lateinit var uploadProgress: ProgressBar

    /**
     * Flipped by the listen button before the start or stop branch runs, so successive taps
     * alternate between starting and stopping the manual listener.
     */
    private var isListening = false
    /**
     * Holds the path of the latest file reported by the recording callbacks; it is null until the
     * first recording starts, and both upload and play refuse to run while it is null.
     */
    private var lastRecordingPath: String? = null
    /**
     * Null when the FirebaseAudioSync constructor threw; every use goes through a null check or
     * ?., so uploads report an error and listeners are never attached.
     */
    private var firebaseSync: FirebaseAudioSync? = null
    private var geofenceManager: GeofenceManager? = null
    /**
     * Shared by the manual and geofence listeners, so a broadcast seen by both with the same
     * timestamp plays once; it starts at 0, which is also the value a broadcast without a
     * timestamp maps to.
     */
    private var lastBroadcastTimestamp: Long = 0L  // Track last broadcast to avoid replay
    // Detach the manual and the geofence listeners; the geofence one follows the nearest room.
    private var stopManualListen: (() -> Unit)? = null
    private var stopGeofenceListen: (() -> Unit)? = null
    /**
     * The room id the geofence listener is attached to; a location update naming the same first
     * room leaves the listener alone, while a different room replaces it.
     */
    private var geofenceRoomId: String? = null
    /**
     * Parallel to roomNames: spinner position 1 selects both "room_2" and "East Side Prayer Room",
     * so the two arrays must keep the same order and length.
     */
    private val roomIds = arrayOf("room_1", "room_2")
    private val roomNames = arrayOf("Main Prayer Room", "East Side Prayer Room")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // Everything after setContentView sits in one try block: an exception at any step is
        // logged, and the steps after it are skipped, leaving the screen partly wired.
        try {
            opusModule = OpusAudioModule(this)
            Log.d(TAG, "OpusAudioModule initialized")

            recordButton = findViewById(R.id.recordButton)
            stopButton = findViewById(R.id.stopButton)
            playButton = findViewById(R.id.playButton)
            pauseButton = findViewById(R.id.pauseButton)
            uploadButton = findViewById(R.id.uploadButton)
            listenButton = findViewById(R.id.listenButton)
            statusText = findViewById(R.id.statusText)
            fileInfo = findViewById(R.id.fileInfo)
            broadcastListTitle = findViewById(R.id.broadcastListTitle)
            broadcastList = findViewById(R.id.broadcastList)
            roomSpinner = findViewById(R.id.roomSpinner)
            listenerRoomSpinner = findViewById(R.id.listenerRoomSpinner)
            uploadProgress = findViewById(R.id.uploadProgress)

            // Populate speaker room selector
            val speakerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, roomNames)
            speakerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            roomSpinner.adapter = speakerAdapter

            // Populate listener room selector
            val listenerAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, roomNames)
            listenerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // Both spinners show roomNames, so a position from either spinner indexes roomIds and
            // roomNames alike.
            listenerRoomSpinner.adapter = listenerAdapter

            recordButton.setOnClickListener { startRecording() }
            stopButton.setOnClickListener { stopRecording() }
            playButton.setOnClickListener { playRecording() }
            pauseButton.setOnClickListener { stopPlayback() }
            uploadButton.setOnClickListener { uploadRecording() }
            listenButton.setOnClickListener {
                isListening = !isListening
                if (isListening) {
                    startManualListening()
                } else {
                    stopManualListening()
                }
            }

            // The request is asynchronous; its result arrives later in onRequestPermissionsResult,
            // which starts geofence monitoring again once fine location is granted.
            requestPermissions()

            // Init Firebase + Geofence (guarded — won't crash if credentials missing)
            initFirebaseAndGeofence()

            updateStatus("Ready")
            Log.d(TAG, "MainActivity initialized successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error initializing MainActivity", e)
        }
    }

    /**
     * Firebase and geofencing sit in separate try blocks, so a failed Firebase setup still lets
     * location monitoring start; listeners attached later then get null from firebaseSync?. and
     * receive nothing.
     */
    private fun initFirebaseAndGeofence() {
        // Init Firebase (requires google-services.json)
        try {
            firebaseSync = FirebaseAudioSync(this)
            Log.d(TAG, "FirebaseAudioSync initialized")
        } catch (e: Exception) {
            Log.e(TAG, "Firebase init failed (check google-services.json)", e)
        }

        // Init Geofence
        try {
            geofenceManager = GeofenceManager(this)
            startGeofenceMonitoring()
            Log.d(TAG, "GeofenceManager initialized")
        } catch (e: Exception) {
            Log.e(TAG, "GeofenceManager init failed", e)
        }
    }

    /**
     * Builds the permission list for the running API level: storage permissions only below API 29
     * (Q), and the notification permission only from API 33 (TIRAMISU). RECORD_AUDIO is kept first
     * because onRequestPermissionsResult reads the first grant result as the audio result.
     */
    private fun requestPermissions() {
        val permissions = mutableListOf(
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            permissions += Manifest.permission.WRITE_EXTERNAL_STORAGE
            permissions += Manifest.permission.READ_EXTERNAL_STORAGE
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions += Manifest.permission.POST_NOTIFICATIONS
        }

        // If any single permission is missing, the whole list is requested, including the ones
        // already granted.
        val needsRequest = permissions.any {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }
        if (needsRequest) {
            ActivityCompat.requestPermissions(
                this,
                permissions.toTypedArray(),
                PERMISSION_REQUEST_CODE
            )
        }
    }

    // ── Recording ────────────────────────────────────────────────────────────

    private fun startRecording() {
        // On success the path is stored, and among record, stop, play and upload only Stop stays
        // enabled, so a second recording cannot be started from this screen until this one stops.
        opusModule.startOpusRecording(
            onSuccess = { filePath ->
                lastRecordingPath = filePath
                updateStatus("Recording: ${File(filePath).name}", isRecording = true)
                recordButton.isEnabled = false
                stopButton.isEnabled = true
                playButton.isEnabled = false
                uploadButton.isEnabled = false
            },
            onError = { error ->
                updateStatus("Error: $error", isError = true)
            }
        )
    }

    private fun stopRecording() {
        opusModule.stopOpusRecording(
            onSuccess = { filePath ->
                lastRecordingPath = filePath
                val file = File(filePath)
                fileInfo.text = "File: ${file.name}\nSize: ${"%.1f".format(file.length() / 1024.0)} KB\nRoom: ${selectedRoomName()}"
                updateStatus("Recording saved — ready to broadcast")
                recordButton.isEnabled = true
                stopButton.isEnabled = false
                playButton.isEnabled = true
                uploadButton.isEnabled = true
            },
            onError = { error -> updateStatus("Stop error: $error", isError = true) }
        )
    }

    // ── Upload ────────────────────────────────────────────────────────────────

    private fun uploadRecording() {
        // Both guards return before any view changes, so the progress bar and upload button are
        // touched only when an upload actually starts.
        val path = lastRecordingPath
        if (path == null) {
            updateStatus("Record first before uploading", isError = true)
            return
        }
        val fb = firebaseSync
        if (fb == null) {
            updateStatus("Firebase not available — check google-services.json", isError = true)
            return
        }

        uploadProgress.visibility = android.view.View.VISIBLE
        uploadProgress.progress = 0
        // Upload stays disabled during the transfer and is re-enabled in both the success and the
        // error callback.
        uploadButton.isEnabled = false
        updateStatus("Uploading to Firebase...")

        fb.uploadRecording(
            recordingFile = File(path),
            prayerRoomId = selectedRoomId(),
            onSuccess = { url ->
                runOnUiThread {
                    uploadProgress.visibility = android.view.View.GONE
                    updateStatus("Broadcast live! Listeners in range will auto-play", isRecording = true)
                    // Appends the returned URL to the existing file info rather than replacing it.
                    fileInfo.text = "${fileInfo.text}\nURL: $url"
                    uploadButton.isEnabled = true
                }
            },
            onError = { error ->
                runOnUiThread {
                    uploadProgress.visibility = android.view.View.GONE
                    updateStatus("Upload failed: $error", isError = true)
                    uploadButton.isEnabled = true
                }
            },
            onProgress = { pct ->
                runOnUiThread { uploadProgress.progress = pct }
            }
        )
    }

    // ── Playback ──────────────────────────────────────────────────────────────

    private fun playRecording() {
        val path = lastRecordingPath
        if (path == null) {
            updateStatus("No recording to play", isError = true)
            return
        }
        // onSuccess and onError touch views directly, while onComplete is posted through
        // runOnUiThread.
        opusModule.playOpusFile(
            filePath = path,
            onSuccess = {
                updateStatus("Playing...", isPlaying = true)
                playButton.isEnabled = false
                pauseButton.isEnabled = true
            },
            onError = { error -> updateStatus("Playback error: $error", isError = true) },
            onComplete = {
                runOnUiThread {
                    updateStatus("Playback complete")
                    playButton.isEnabled = true
                    pauseButton.isEnabled = false
                }
            }
        )
    }

    /**
     * Resets the buttons unconditionally, even if nothing was playing.
     */
    private fun stopPlayback() {
        opusModule.stopPlayback()
        updateStatus("Playback stopped")
        playButton.isEnabled = true
        pauseButton.isEnabled = false
    }

    // ── Manual listening ─────────────────────────────────────────────────────
    private fun startManualListening() {
        // Get selected room from listener spinner
        val selectedRoom = listenerRoomSpinner.selectedItemPosition
        // An out-of-range position such as -1, when nothing is selected, falls back to the first
        // room; roomName below uses the same rule, so id and name stay paired.
        val roomId = if (selectedRoom >= 0 && selectedRoom < roomIds.size) roomIds[selectedRoom] else "room_1"
        val roomName = if (selectedRoom >= 0 && selectedRoom < roomNames.size) roomNames[selectedRoom] else "Main Prayer Room"
        
        updateStatus("Listening for broadcasts in $roomName...", isPlaying = false)
        broadcastListTitle.visibility = android.view.View.VISIBLE
        broadcastList.visibility = android.view.View.VISIBLE
        listenButton.text = "Stop Listening"

        // The returned function detaches this listener. If firebaseSync is null it stays null, and
        // the screen shows the listening state without any broadcasts arriving.
        stopManualListen = firebaseSync?.listenForBroadcasts(roomId, onBroadcast = { broadcast ->
            runOnUiThread {
                // Missing or non-numeric fields default to 0. Date reads the timestamp as epoch
                // milliseconds, which are shown as HH:mm:ss in the device time zone.
                val timestamp = (broadcast["timestamp"] as? Number)?.toLong() ?: 0L
                val size = (broadcast["audio_size"] as? Number)?.toInt() ?: 0
                val timeStr = SimpleDateFormat("HH:mm:ss", Locale.US).format(Date(timestamp))
                val sizeKb = "%.1f".format(size / 1024.0)
                val broadcastEntry = "🎙️ $timeStr - $sizeKb KB"
                
                // Prepend to broadcast list
                val currentList = broadcastList.text.toString()
                // "No broadcasts" marks an empty list and matches the text that
                // stopManualListening restores; any other text gets the new entry placed on top,
                // so the newest broadcast comes first.
                broadcastList.text = if (currentList == "No broadcasts") {
                    broadcastEntry
                } else {
                    "$broadcastEntry\n$currentList"
                }
                
                updateStatus("Broadcast available! Tap Play to listen", isPlaying = false)

                // Auto-play actual audio data
                val audioB64 = broadcast["audio_data"] as? String
                // Plays only when audio is present and the timestamp differs from the last one
                // played by either listener; a broadcast repeated with the same timestamp only
                // updates the list and status.
                if (audioB64 != null && timestamp != lastBroadcastTimestamp) {
                    lastBroadcastTimestamp = timestamp
                    autoPlayBroadcast(audioB64, roomName)
                }
            }
        }, onError = { error ->
            Log.e(TAG, "Listen error: $error")
        })
    }

    /**
     * Invokes and clears the detach function so that a later start attaches a fresh listener; the
     * geofence listener is untouched.
     */
    private fun stopManualListening() {
        stopManualListen?.invoke()
        stopManualListen = null
        updateStatus("Stopped listening")
        broadcastListTitle.visibility = android.view.View.GONE
        broadcastList.visibility = android.view.View.GONE
        broadcastList.text = "No broadcasts"
        listenButton.text = "Listen"
    }

    /**
     * A base64 decode error or a file write failure is caught and reported as a decode failure,
     * and nothing is played.
     */
    private fun autoPlayBroadcast(audioBase64: String, roomName: String) {
        try {
            // Decode base64 to get Opus audio bytes
            val audioBytes = Base64.decode(audioBase64, Base64.DEFAULT)
            Log.d(TAG, "Decoded audio: ${audioBytes.size} bytes from broadcast")
            
            // Write to temp file
            val tempFile = File(cacheDir, "broadcast_temp.opus")
            tempFile.writeBytes(audioBytes)
            
            updateStatus("🔔 Playing broadcast from $roomName...", isPlaying = true)
            
            // Play it automatically
            opusModule.playOpusFile(
                filePath = tempFile.absolutePath,
                onSuccess = {
                    Log.d(TAG, "Auto-play started")
                },
                onError = { error ->
                    Log.e(TAG, "Auto-play failed", Exception(error))
                    updateStatus("Play failed: $error", isError = true)
                },
                onComplete = {
                    Log.d(TAG, "Auto-play completed")
                    updateStatus("Broadcast finished")
                    tempFile.delete()
                }
            )
        } catch (e: Exception) {
            Log.e(TAG, "Auto-play exception", e)
            updateStatus("Broadcast decode failed", isError = true)
        }
    }

    // ── Geofence ──────────────────────────────────────────────────────────────

    private fun startGeofenceMonitoring() {
        // Each location update asks for rooms within 500 metres and uses the first entry, showing
        // its distance truncated to whole metres, so 123.9 becomes "123m".
        geofenceManager?.startLocationUpdates(
            onLocationUpdate = { _ ->
                val nearby = geofenceManager?.getNearbyRooms(maxDistanceMeters = 500)
                if (!nearby.isNullOrEmpty()) {
                    val (room, distance) = nearby[0]
                    runOnUiThread {
                        val info = buildString {
                            append("Nearby: ${room.name} (${distance.toInt()}m)\n")
                            // The built text replaces fileInfo entirely, including any upload URL
                            // shown there.
                            val path = lastRecordingPath
                            if (path != null) {
                                val f = File(path)
                                append("File: ${f.name} (${"%.1f".format(f.length()/1024.0)} KB)")
                            } else {
                                append("Listening for broadcasts...")
                            }
                        }
                        fileInfo.text = info
                    }

                    // Auto-listen + auto-play in nearby room via Firebase, attached once per room
                    if (room.id == geofenceRoomId) return@startLocationUpdates
                    // The room is recorded before attaching, so later updates for the same room
                    // return early; the previous room's listener is detached first, so at most one
                    // geofence listener is held.
                    geofenceRoomId = room.id
                    stopGeofenceListen?.invoke()
                    stopGeofenceListen = firebaseSync?.listenForBroadcasts(room.id, onBroadcast = { broadcast ->
                        runOnUiThread {
                            val timestamp = (broadcast["timestamp"] as? Number)?.toLong() ?: 0L
                            val audioB64 = broadcast["audio_data"] as? String

                            updateStatus("Broadcast in ${room.name}!", isPlaying = true)

                            // Same de-duplication as the manual listener, sharing
                            // lastBroadcastTimestamp with it.
                            if (audioB64 != null && timestamp != lastBroadcastTimestamp) {
                                lastBroadcastTimestamp = timestamp
                                autoPlayBroadcast(audioB64, room.name)
                            }
                        }
                    }, onError = { error ->
                        Log.e(TAG, "Geofence listen error: $error")
                    })
                }
            },
            onError = { error ->
                Log.e(TAG, "Location error: $error")
            }
        )
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private fun selectedRoomId(): String {
        // Reads the speaker spinner at the moment of upload; positions outside roomIds fall back
        // to room_1.
        val idx = roomSpinner.selectedItemPosition
        return if (idx >= 0 && idx < roomIds.size) roomIds[idx] else "room_1"
    }

    private fun selectedRoomName(): String {
        // Uses the same fallback as selectedRoomId, so the id and name for a position always
        // correspond.
        val idx = roomSpinner.selectedItemPosition
        return if (idx >= 0 && idx < roomNames.size) roomNames[idx] else "Main Prayer Room"
    }

    private fun updateStatus(
        message: String,
        isRecording: Boolean = false,
        isPlaying: Boolean = false,
        isError: Boolean = false
    ) {
        statusText.text = message
        // Flags are checked in the order error, recording, playing, so an error call wins even if
        // another flag is set; with no flag set, the last branch's colour is used.
        statusText.setTextColor(
            when {
                isError -> Color.parseColor("#d32f2f")
                isRecording -> Color.parseColor("#1f7f4d")
                isPlaying -> Color.parseColor("#2196F3")
                else -> Color.parseColor("#666666")
            }
        )
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // RECORD_AUDIO is first in the requested list, so the first grant result is the audio
            // one; an empty result array, as when the request is cancelled, counts as denied.
            val audioGranted = grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED
            if (!audioGranted) updateStatus("Audio permission denied", isError = true)
            // Updates asked for before the grant never started: start them now.
            if (grantResults.getOrNull(permissions.indexOf(Manifest.permission.ACCESS_FINE_LOCATION)) == PackageManager.PERMISSION_GRANTED)
                // Reached only when fine location was in the request and was granted; indexOf
                // returns -1 when it is absent, and getOrNull(-1) then yields null.
                startGeofenceMonitoring()
        }
    }

    /**
     * Audio resources, location updates and the broadcasts listeners are released before the
     * activity is torn down.
     */
    override fun onDestroy() {
        // The detach functions are nullable, so listeners that were never attached are skipped;
        // all releases finish before super.onDestroy runs.
        opusModule.release()
        geofenceManager?.stopLocationUpdates()
        stopManualListen?.invoke()
        stopGeofenceListen?.invoke()
        super.onDestroy()
    }
}
