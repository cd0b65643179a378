package com.example.toa

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.util.Log
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase

/**
 * Background listening service: listens to a room through the LiveBroadcastManager that
 * ManagerRegistry shares, scans for rooms that go live nearby, and handles the "Play now" /
 * "Notification only" actions of the broadcast notice.
 *
 * Every status of the manager goes out as LISTEN_STATUS_UPDATE; the room being listened to is
 * kept in audio_service_prefs so that BootReceiver can resume it.
 */
class AudioStreamService : Service() {

    companion object {
        private const val TAG = "AudioStreamService"
        private const val PREFS = "audio_service_prefs"
        private const val ACTION_START_SCANNING = "com.example.toa.ACTION_START_SCANNING"
        private const val ACTION_START_LISTENING = "com.example.toa.ACTION_START_LISTENING"
        private const val ACTION_AUTO_START = "com.example.toa.ACTION_AUTO_START"
        private const val ACTION_STOP_LISTENING = "com.example.toa.ACTION_STOP_LISTENING"
        private const val ACTION_PLAY_NOW = "com.example.toa.ACTION_PLAY_NOW"
        private const val ACTION_NOTIFICATION_ONLY = "com.example.toa.ACTION_NOTIFICATION_ONLY"

        @Volatile private var instance: AudioStreamService? = null

        fun getInstance(): AudioStreamService? = instance

        fun startScanning(ctx: Context) = start(ctx, ACTION_START_SCANNING)

        fun startListening(ctx: Context, roomId: String, roomName: String) =
            start(ctx, ACTION_START_LISTENING, roomId, roomName)

        /** Listening that honours the autoplay delay and a "Notification only" for this broadcast. */
        fun autoStartListening(ctx: Context, roomId: String, roomName: String, broadcastTs: Long = 0L) {
            if (broadcastTs != 0L) return start(ctx, ACTION_AUTO_START, roomId, roomName, broadcastTs)
            // Callers that don't know when the broadcast began pass 0: the broadcaster's
            // activeBroadcasts entry tells, so that a decline holds for this broadcast alone.
            Firebase.database.reference.child("activeBroadcasts/$roomId/timestamp").get()
                .addOnCompleteListener { task ->
                    val ts = if (task.isSuccessful) task.result?.getValue(Long::class.java) else null
                    start(ctx, ACTION_AUTO_START, roomId, roomName, ts ?: 0L)
                }
        }

        fun stopListening(ctx: Context) = start(ctx, ACTION_STOP_LISTENING)

        /** True when "Notification only" was chosen for this broadcast of the room. */
        fun isAudioDeclined(ctx: Context, roomId: String, broadcastTs: Long): Boolean =
            ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getLong("declined_$roomId", -1L) == broadcastTs

        private fun start(ctx: Context, action: String, roomId: String = "", roomName: String = "", broadcastTs: Long = 0L) {
            try {
                ctx.startService(Intent(ctx, AudioStreamService::class.java).setAction(action)
                    .putExtra("room_id", roomId).putExtra("room_name", roomName).putExtra("broadcast_ts", broadcastTs))
            } catch (e: IllegalStateException) {
                // Android 8+ refuses a service start from the background (e.g. from a worker).
                Log.w(TAG, "Could not start the service for $action: ${e.message}")
            }
        }
    }

    private var manager: LiveBroadcastManager? = null
    private val handler = Handler(Looper.getMainLooper())
    // Auto-starts waiting for the autoplay delay: room id → (broadcast start, the start itself)
    private val pendingStarts = mutableMapOf<String, Pair<Long, Runnable>>()
    private var roomsListener: ValueEventListener? = null

    fun getListenerManager(): LiveBroadcastManager? = manager

    override fun onCreate() {
        super.onCreate()
        instance = this
        manager = ManagerRegistry.getListenerManager(this).also { mgr ->
            mgr.serviceListenStatus = { msg -> onListenStatus(mgr, msg) }
            mgr.serviceBroadcastEnded = { stopAll() }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val roomId = intent?.getStringExtra("room_id").orEmpty()
        val roomName = intent?.getStringExtra("room_name") ?: "broadcast"
        Log.d(TAG, "onStartCommand action=${intent?.action} room=$roomId")
        when (intent?.action) {
            ACTION_START_SCANNING -> startScan()
            ACTION_START_LISTENING, ACTION_PLAY_NOW -> listen(roomId, roomName)
            ACTION_AUTO_START -> autoStart(roomId, roomName, intent.getLongExtra("broadcast_ts", 0L))
            ACTION_NOTIFICATION_ONLY -> {
                val ts = cancelPending(roomId) ?: 0L
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putLong("declined_$roomId", ts).apply()
                // The countdown notice gives way to the plain one, which still opens the room.
                NotificationHelper.showBroadcastNotificationOnly(this, roomId, roomName)
            }
            ACTION_STOP_LISTENING -> stopAll()
        }
        stopIfIdle()
        return START_NOT_STICKY
    }

    private fun autoStart(roomId: String, roomName: String, broadcastTs: Long) {
        val mgr = manager ?: return
        if (isAudioDeclined(this, roomId, broadcastTs)) return
        // Already playing this room, or its countdown runs already.
        if ((mgr.isCurrentlyListening() && mgr.currentListenRoomId() == roomId) || roomId in pendingStarts) return
        val delayMs = SettingsFragment.getAutoplayDelaySeconds(this) * 1000L
        if (delayMs == 0L) return listen(roomId, roomName)
        NotificationHelper.notifyBroadcastStart(this, roomId, roomName, System.currentTimeMillis() + delayMs)
        val begin = Runnable {
            pendingStarts.remove(roomId)
            listen(roomId, roomName)
        }
        pendingStarts[roomId] = broadcastTs to begin
        handler.postDelayed(begin, delayMs)
    }

    /** Drops a room's pending auto-start; returns the broadcast start it was waiting for. */
    private fun cancelPending(roomId: String): Long? =
        pendingStarts.remove(roomId)?.let { (ts, begin) -> handler.removeCallbacks(begin); ts }

    private fun listen(roomId: String, roomName: String) {
        val mgr = manager ?: return
        cancelPending(roomId)
        NotificationHelper.cancelBroadcastNotification(this, roomId)
        mgr.startListening(roomId, roomName)
        if (mgr.isCurrentlyListening()) {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit()
                .putString("last_room_id", roomId).putString("last_room_name", roomName).apply()
        }
    }

    private fun stopAll() {
        pendingStarts.keys.toList().forEach { cancelPending(it) }
        manager?.stopListening()
        forgetRoom()
    }

    private fun forgetRoom() =
        getSharedPreferences(PREFS, MODE_PRIVATE).edit().remove("last_room_id").remove("last_room_name").apply()

    private fun onListenStatus(mgr: LiveBroadcastManager, msg: String) {
        val listening = mgr.isCurrentlyListening()
        if (!listening) {
            // Stopped, failed or given up: nothing is left to resume after a reboot.
            forgetRoom()
            // Posted, so that a switch of rooms (stop, then start) is over before it looks.
            handler.post { stopIfIdle() }
        }
        // MainTabActivity's receiver is not exported: the broadcast names this package.
        sendBroadcast(Intent("com.example.toa.LISTEN_STATUS_UPDATE").setPackage(packageName)
            .putExtra("is_listening", listening).putExtra("status_msg", msg))
    }

    private fun stopIfIdle() {
        if (manager?.isCurrentlyListening() != true && roomsListener == null && pendingStarts.isEmpty()) stopSelf()
    }

    /**
     * Scanning watches the rooms; when one goes live, BroadcastCheckWorker's check runs once,
     * which autoplays or announces the live rooms in range.
     */
    private fun startScan() {
        if (roomsListener != null) return
        val live = mutableSetOf<String>()
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                val nowLive = snapshot.children
                    .filter { it.child("webrtc/isActive").getValue(Boolean::class.java) == true }
                    .mapNotNull { it.key }.toSet()
                val fresh = nowLive - live
                live.clear()
                live.addAll(nowLive)
                // Heartbeats change the rooms every few seconds; only a room that has just gone
                // live is worth a check.
                if (fresh.isEmpty()) return
                Log.d(TAG, "Rooms gone live: $fresh — checking range")
                WorkManager.getInstance(this@AudioStreamService).enqueueUniqueWork(
                    "broadcast_scan", ExistingWorkPolicy.REPLACE, OneTimeWorkRequestBuilder<BroadcastCheckWorker>().build())
            }

            override fun onCancelled(error: DatabaseError) {
                Log.w(TAG, "Scan cancelled: ${error.message}")
            }
        }
        roomsListener = listener
        Firebase.database.reference.child("prayerRooms").addValueEventListener(listener)
    }

    override fun onDestroy() {
        roomsListener?.let { Firebase.database.reference.child("prayerRooms").removeEventListener(it) }
        roomsListener = null
        pendingStarts.values.forEach { (_, begin) -> handler.removeCallbacks(begin) }
        pendingStarts.clear()
        manager?.serviceListenStatus = null
        manager?.serviceBroadcastEnded = null
        instance = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
