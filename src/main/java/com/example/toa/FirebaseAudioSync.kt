package com.example.toa

import android.content.Context
import android.util.Log
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ValueEventListener
import java.io.File
import java.util.Base64

/**
 * Stores recordings as base64 text inside Realtime Database under broadcasts/<room>/<millisecond
 * timestamp>, with one record per upload.
 */
class FirebaseAudioSync(private val context: Context) {
    
    private val database: DatabaseReference = FirebaseDatabase.getInstance().reference
    private val auth = FirebaseAuth.getInstance()
    
    companion object {
        const val TAG = "FirebaseAudioSync"
    }
    
    /**
     * Ensure we're authenticated before database operations.
     * Signs in anonymously if not already logged in.
     */
    private fun ensureAuthenticated(onReady: () -> Unit, onError: (String) -> Unit) {
        // An existing signed-in user is reused. Sign-in happens only when there is none, so
        // onReady may run later, on the task callback.
        if (auth.currentUser != null) {
            onReady()
            return
        }
        
        Log.d(TAG, "Signing in anonymously...")
        auth.signInAnonymously()
            .addOnSuccessListener { result ->
                Log.d(TAG, "Anonymous auth success: uid=${result.user?.uid}")
                onReady()
            }
            .addOnFailureListener { e ->
                Log.e(TAG, "Anonymous auth failed", e)
                onError("Auth failed: ${e.message}")
            }
    }
    
    /**
     * Upload audio recording to Firebase
     * @param recordingFile Local audio file
     * @param prayerRoomId ID of the prayer room
     * @param onSuccess Callback with a local reference URL for the broadcast
     * @param onError Callback with error message
     * @param onProgress Callback with upload progress (0-100)
     */
    fun uploadRecording(
        recordingFile: File,
        prayerRoomId: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
        onProgress: (Int) -> Unit
    ) {
        ensureAuthenticated(
            onReady = { doUpload(recordingFile, prayerRoomId, onSuccess, onError, onProgress) },
            onError = onError
        )
    }
    
    private fun doUpload(
        recordingFile: File,
        prayerRoomId: String,
        onSuccess: (String) -> Unit,
        onError: (String) -> Unit,
        onProgress: (Int) -> Unit
    ) {
        try {
            // Check that the file exists and is not empty
            if (!recordingFile.exists()) {
                val errMsg = "File does not exist: ${recordingFile.absolutePath}"
                Log.e(TAG, errMsg)
                onError(errMsg)
                return
            }
            
            if (recordingFile.length() == 0L) {
                val errMsg = "File is empty: ${recordingFile.absolutePath}"
                Log.e(TAG, errMsg)
                onError(errMsg)
                return
            }
            
            Log.d(TAG, "Uploading file: ${recordingFile.name} (${recordingFile.length()} bytes)")
            
            // Encode audio as base64 and store in Firebase Realtime Database
            val timestamp = System.currentTimeMillis()
            val fileBytes = recordingFile.readBytes()
            Log.d(TAG, "Read ${fileBytes.size} bytes from file")
            
            // Base64 text is about 4/3 the byte size, for example 3,000 bytes becomes 4,000
            // characters.
            val base64Audio = Base64.getEncoder().encodeToString(fileBytes)
            Log.d(TAG, "Encoded to base64: ${base64Audio.length} chars")
            
            // Progress has only two steps: 50 once encoding is done, and 100 after the database
            // confirms the write.
            onProgress(50)
            
            // Save broadcast record with audio data
            val dbPath = "broadcasts/$prayerRoomId/$timestamp"
            val broadcastData = mapOf(
                "prayer_room" to prayerRoomId,
                "timestamp" to timestamp,
                "audio_data" to base64Audio,
                "audio_size" to fileBytes.size,
                "duration" to (fileBytes.size / 1024), // rough estimate
                "status" to "active"
            )
            
            database.child(dbPath).setValue(broadcastData)
                .addOnSuccessListener {
                    Log.d(TAG, "Broadcast saved to $dbPath")
                    onProgress(100)
                    // The timestamp in this string is the key that completeBroadcast needs to find
                    // the record.
                    onSuccess("local://${prayerRoomId}/${timestamp}") // dummy URL for callback
                }
                .addOnFailureListener { e ->
                    Log.e(TAG, "Failed to save broadcast", e)
                    onError("Failed to save broadcast: ${e.message}")
                }
                
        } catch (e: Exception) {
            Log.e(TAG, "Upload exception", e)
            onError("Upload error: ${e.message}")
        }
    }
    
    /**
     * Listen for new broadcasts from a prayer room
     * @param prayerRoomId ID of the prayer room
     * @param onBroadcast Callback with broadcast data
     * @return Detaches this listener again
     */
    fun listenForBroadcasts(
        prayerRoomId: String,
        onBroadcast: (Map<String, Any?>) -> Unit,
        onError: (String) -> Unit
    ): () -> Unit {
        val dbPath = "broadcasts/$prayerRoomId"
        
        // Only the record with the highest timestamp is watched. The listener fires again on every
        // change to it, including the status write from completeBroadcast, which then gets
        // filtered out. Older active records are never delivered.
        val query = database.child(dbPath)
            .orderByChild("timestamp")
            .limitToLast(1)
        val listener = query.addValueEventListener(object : ValueEventListener {
                override fun onDataChange(snapshot: DataSnapshot) {
                    snapshot.children.forEach { child ->
                        val broadcast = child.value as? Map<String, Any?>
                        // A record is delivered only while its status is "active" and it still
                        // carries audio_data.
                        if (broadcast != null && broadcast["status"] == "active" && broadcast.containsKey("audio_data")) {
                            onBroadcast(broadcast)
                        }
                    }
                }
                
                override fun onCancelled(error: DatabaseError) {
                    Log.e(TAG, "Listen failed", error.toException())
                    onError("Listen failed: ${error.message}")
                }
            })
        return { query.removeEventListener(listener) }
    }
    
    /**
     * Mark broadcast as completed
     * @param prayerRoomId ID of the prayer room
     * @param timestamp Timestamp of the broadcast
     */
    fun completeBroadcast(
        prayerRoomId: String,
        timestamp: Long,
        onSuccess: () -> Unit
    ) {
        val dbPath = "broadcasts/$prayerRoomId/$timestamp"
        // Only the status child is overwritten, so audio_data and the other fields stay in place.
        database.child(dbPath).child("status").setValue("completed")
            .addOnSuccessListener {
                Log.d(TAG, "Broadcast marked completed")
                onSuccess()
            }
    }
}
