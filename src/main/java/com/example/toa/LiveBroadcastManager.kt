/*
 * Runs one-to-many live audio over WebRTC, using the realtime database under
 * prayerRooms/{roomId}/webrtc as the signaling channel. As broadcaster, the device opens the
 * microphone and claims the room. It then watches the listeners node (with a 2 s poll alongside)
 * and builds one peer connection per admitted listener, writing an offer and its ICE candidates
 * under that listener's node and reading back the answer and the listener's candidates. As
 * listener, it writes its own node with status "waiting", waits for webrtc/isActive and an offer,
 * answers, and plays the received track on the loudspeaker. Both roles share one process-wide
 * PeerConnectionFactory, the main-looper handler for every timer, and the status callbacks.
 * stopBroadcast() and stopListening() detach the database watchers each role attached.
 */
package com.example.toa

import android.content.Context
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.firebase.auth.ktx.auth
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.ValueEventListener
import com.google.firebase.database.ktx.database
import com.google.firebase.ktx.Firebase
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

private const val TAG = "LiveBroadcastManager"

/**
 * Holds both roles on one instance. The broadcast and the listen session keep separate room ids,
 * peers and flags, so both can be active at once, and destroy() ends both.
 */
class LiveBroadcastManager(internal val context: Context) {

    /**
     * Process-wide state shared by every manager instance: the WebRTC factory, its lock and the
     * audio processor that is published while a broadcast is live.
     */
    companion object {
        // A broadcaster claim whose heartbeat is older than this may be taken over.
        const val STALE_BROADCASTER_MS = 60000L

        // Process-wide factory, pre-initialized on a background thread at construction.
        @Volatile private var sharedFactory: PeerConnectionFactory? = null
        /**
         * Guards creation and reset of sharedFactory. startBroadcast also takes this lock when it
         * disposes the factory for its one retry, so no thread can build a factory while another
         * is tearing it down.
         */
        private val factoryLock = Any()

        /**
         * Double-checked lazy creation. The volatile read returns an existing factory without
         * locking, and the second check inside the lock stops two threads from both initializing
         * WebRTC. After startBroadcast nulls sharedFactory, the next call runs initialize again
         * and builds a new factory with a new audio device module. The application context is
         * used, so no Activity is held.
         */
        private fun ensureFactory(context: Context): PeerConnectionFactory {
            sharedFactory?.let { return it }
            synchronized(factoryLock) {
                return sharedFactory ?: run {
                    PeerConnectionFactory.initialize(
                        PeerConnectionFactory.InitializationOptions
                            .builder(context.applicationContext)
                            .setEnableInternalTracer(false)
                            .createInitializationOptions()
                    )
                    // Mic capture goes through JavaAudioDeviceModule.
                    val adm = JavaAudioDeviceModule.builder(context.applicationContext)
                        .setAudioRecordStateCallback(object : JavaAudioDeviceModule.AudioRecordStateCallback {
                            // Record start and stop notifications are accepted but do nothing.
                            override fun onWebRtcAudioRecordStart() {}
                            override fun onWebRtcAudioRecordStop() {}
                        })
                        .createAudioDeviceModule()
                    // The factory is stored only after it is fully built (in also), so the
                    // unlocked fast path above never returns a factory that is still under
                    // construction.
                    PeerConnectionFactory.builder()
                        .setAudioDeviceModule(adm)
                        .createPeerConnectionFactory()
                        .also { sharedFactory = it }
                }
            }
        }

        // Audio processor of the active broadcast session; cleared by stopBroadcast().
        @Volatile var activeProcessor: BroadcastAudioProcessor? = null
    }
    /**
     * Root reference. Every path below is a slash-separated child string built from it, such as
     * prayerRooms/r1/webrtc/listeners/L_u42/offer.
     */
    internal val database = Firebase.database.reference
    /**
     * All timers (heartbeat, listener poll, offer timeout, reconnect delay) and most status posts
     * run on the main looper through this handler. That is why their Runnables can be cancelled
     * with removeCallbacks and why they never run concurrently with one another.
     */
    internal val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Fixed at construction, so a user who signs in later keeps L_anon for this manager's
     * lifetime. listenerAllowed() strips the L_ prefix to get the uid back, e.g. L_abc123 becomes
     * abc123.
     */
    val listenerId = "L_${Firebase.auth.currentUser?.uid ?: "anon"}"

    /**
     * Microphone track added to every broadcaster peer. tryCreateAudio creates it, and
     * stopBroadcast nulls it and then disposes it only after all peers are closed.
     */
    internal var localAudioTrack: AudioTrack? = null
    /**
     * Source behind localAudioTrack. It is created, nulled and disposed together with the track.
     */
    internal var localAudioSource: AudioSource? = null
    // Per-manager audio processor, published as activeProcessor while broadcasting.
    private val broadcastAudioProcessor: BroadcastAudioProcessor = BroadcastAudioProcessor()

    // Broadcaster: one PeerConnection per listener
    internal val broadcasterPeers = ConcurrentHashMap<String, PeerConnection>()
    // Per-listener candidate counter
    private val broadcasterCandidateIdx = ConcurrentHashMap<String, Int>()
    // Last registration timestamp handled per listener
    internal val peerListenerTs = ConcurrentHashMap<String, Long>()

    // Per-listener Firebase listeners
    private val answerListeners = ConcurrentHashMap<String, Pair<DatabaseReference, ValueEventListener>>()
    /**
     * Typed Any, so either a ValueEventListener or a ChildEventListener can be stored. Every
     * removal site branches on the runtime type to call the matching removeEventListener overload.
     */
    private val listenerCandidateListeners = ConcurrentHashMap<String, Pair<DatabaseReference, Any>>()
    /**
     * The push watcher on webrtc/listeners, kept so stopBroadcast can detach it.
     */
    private var listenerMonitorListener: ValueEventListener? = null

    // Polling fallback for listener detection alongside the push listener.
    private var listenerPollRunnable: Runnable? = null
    /**
     * Poll period. With 2,000 ms, a waiting listener the push watcher missed is picked up within
     * about 2 s plus one database round trip.
     */
    private val LISTENER_POLL_INTERVAL_MS = 2_000L

    // Heartbeat keeps the broadcasterId claim fresh for the stale-broadcaster check.
    private var heartbeatRunnable: Runnable? = null

    // Access control: refuse audio to listeners who are not on the room's gate
    // (nodes live at prayerRooms/{rid}/{node}).
    // `gateLoaded` makes listenerAllowed() tri-state so a slow Firebase read never
    // causes a false "not a member" rejection.
    @Volatile internal var gateLoaded = false
    /**
     * Starts as public, and stopWatchingRoomGate resets it to public. listenerAllowed ignores this
     * value until gateLoaded is true.
     */
    @Volatile internal var gateAccess = "public"
    /**
     * Uid of the room's single admin node. It is empty when that node is missing.
     */
    @Volatile private var gateAdmin = ""
    /**
     * Concurrent key sets filled from children whose value is exactly true. A child set to false,
     * or to a non-boolean value, is left out.
     */
    private val gateAdmins = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * Internal so RoomGateListener can log its size when the gate finishes loading.
     */
    internal val gateMembers = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
    /**
     * Every reference/listener pair that watchRoomGate attached, so stopWatchingRoomGate can
     * detach all of them.
     */
    private val gateListeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()

    // Listener: single peer to broadcaster
    internal var listenerPeerConnection: PeerConnection? = null
    /**
     * Empty while not listening. stopListening builds the paths it detaches from this field, so it
     * is cleared only after those removals.
     */
    internal var listenRoomId = ""
    private var listenRoomName = ""
    /**
     * Empty when no broadcast is running. The listener poll and dropPeersNoLongerAllowed compare
     * against it, so callbacks left over from an earlier room are ignored.
     */
    var broadcastRoomId = ""
        internal set
    /**
     * Volatile because WebRTC observer threads and main-thread callbacks both read it to decide
     * whether to act.
     */
    @Volatile internal var isBroadcasting = false
    /**
     * Room name announced under activeBroadcasts. It falls back to the room id when empty.
     */
    private var broadcastRoomName = ""
    // When the claim made this broadcast live; 0 while it is not.
    internal var liveSinceMs = 0L

    // Candidate index counters to prevent overwrite
    private var listenerCandidateIdx = 0
    private var consumedBroadcasterCandidateCount = 0

    // Listener side: whether the room's webrtc/isActive has been seen true.
    // Reset in startListening() and stopListening().
    @Volatile internal var broadcastConfirmedActive = false
    
    /**
     * Holds whichever isActive watcher is attached: first the one-shot watcher from
     * startListening, then the BroadcastActiveListener that replaces it once the broadcast is seen
     * live.
     */
    private var broadcastActiveListener: ValueEventListener? = null
    /**
     * Guards all listener-side timers and retries. Each delayed runnable re-checks it, so after
     * stopListening clears it, any runnable that still fires does nothing.
     */
    @Volatile internal var isListeningState = false
    // Allow external checks without needing to mutate listening state
    fun isCurrentlyListening(): Boolean = isListeningState
    // Expose current room being listened to
    fun currentListenRoomId(): String = listenRoomId
    // Display name of the room currently being listened to
    fun currentListenRoomName(): String = listenRoomName
    /**
     * Cancelled on ICE CONNECTED or COMPLETED and in stopListening. It is internal, so other code
     * in the module can set it.
     */
    internal var connectionTimeoutRunnable: Runnable? = null

    // Unified emit — fires both UI callbacks so Activity/Fragment and Service receive status updates
    internal fun emitListenStatus(msg: String) {
        // Calls the service callback before the UI callback, and either may be null. It does not
        // post to the main thread itself, so callers on WebRTC threads wrap it in
        // mainHandler.post.
        serviceListenStatus?.invoke(msg)
        onListenStatus?.invoke(msg)
    }
    /**
     * Receives every broadcaster status line, e.g. "🔴 Live — 2/3 listener(s) connected" or
     * "Broadcast stopped".
     */
    var onBroadcastStatus: ((String) -> Unit)? = null
    var onListenStatus: ((String) -> Unit)? = null
    // Service-layer callbacks
    var serviceBroadcastEnded: (() -> Unit)? = null
    var serviceListenStatus: ((String) -> Unit)? = null
    // Fires when stopBroadcast() ends the session
    var onBroadcastStopped: (() -> Unit)? = null
    /**
     * Receives the number of peers whose ICE state is CONNECTED or COMPLETED, and receives 0 when
     * the broadcast stops.
     */
    var onListenerCount: ((Int) -> Unit)? = null
    /**
     * Called with the signed-in uid once the room claim succeeds.
     */
    var onBroadcasterId: ((String) -> Unit)? = null
    var onChunkSent: ((Int) -> Unit)? = null

    /**
     * Building the factory on a separate named thread lets construction return at once. The first
     * real use through the factory property either finds the factory ready or waits on factoryLock
     * until this thread finishes.
     */
    init {
        // Pre-initialize the shared factory off the main thread
        Thread({
            try {
                ensureFactory(context)
            } catch (e: Exception) {
                // A failure here is only logged. sharedFactory stays null, so the factory getter
                // tries the build again on first use.
                Log.e("LiveBroadcastManager", "preInit: ${e.message}")
            }
        }, "webrtc-preinit").start()
    }

    /**
     * A getter, not a stored value: every read goes through ensureFactory. After startBroadcast
     * resets sharedFactory, the next read builds a new factory.
     */
    private val factory: PeerConnectionFactory get() = ensureFactory(context)

    /**
     * Builds a peer with three STUN servers and two TURN relays, on ports 80 and 443. It returns
     * null instead of throwing, and every caller checks for null before using the peer.
     */
    private fun createPeerConnection(observer: PeerConnection.Observer): PeerConnection? {
        return try {
            val iceServers = listOf(
                PeerConnection.IceServer.builder("stun:stun.l.google.com:19302").createIceServer(),
                PeerConnection.IceServer.builder("stun:stun1.l.google.com:19302").createIceServer(),
                PeerConnection.IceServer.builder("stun:stun2.l.google.com:19302").createIceServer(),
                // TURN relay for networks where STUN alone fails.
                PeerConnection.IceServer.builder("turn:openrelay.metered.ca:80")
                    .setUsername("TURN_USERNAME")
                    .setPassword("TURN_PASSWORD")
                    .createIceServer(),
                PeerConnection.IceServer.builder("turn:openrelay.metered.ca:443")
                    .setUsername("TURN_USERNAME")
                    .setPassword("TURN_PASSWORD")
                    .createIceServer()
            )
            // Unified Plan is the SDP mode that the addTrack and onAddTrack calls on both sides
            // rely on. Continual gathering keeps producing candidates after the first batch, and
            // each one is written under its own index. ALL allows host, server-reflexive and relay
            // candidates.
            val config = PeerConnection.RTCConfiguration(iceServers).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                continualGatheringPolicy = 
                    PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
                iceTransportsType = PeerConnection.IceTransportsType.ALL
            }
            factory.createPeerConnection(config, observer)
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "Failed to create peer connection: ${e.message}")
            null
        }
    }

    /**
     * SDP validation — check offer/answer contain required fields
     */
    private fun isValidSdp(sdp: String): Boolean {
        // A cheap text check, not a parser. True needs a non-empty string that contains "v=0" and
        // at least one audio or video media line, so a description whose only media line is
        // m=application is rejected.
        return sdp.isNotEmpty() &&
                sdp.contains("v=0") &&
                (sdp.contains("m=audio") || sdp.contains("m=video"))
    }

    /**
     * Communication mode with speakerphone on sends received audio to the loudspeaker rather than
     * the earpiece. A failure is only logged, and listening continues with whatever routing the
     * device has.
     */
    private fun configureAudioForListening() {
        try {
            val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            @Suppress("DEPRECATION")
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            Log.d("LiveBroadcastManager", "✓ AudioManager.MODE_IN_COMMUNICATION set")
            
            // Enable loudspeaker for incoming broadcasts; stopListening() restores MODE_NORMAL.
            manager.isSpeakerphoneOn = true
            Log.d("LiveBroadcastManager", "✓ Loudspeaker enabled for incoming broadcast")
        } catch (e: Exception) {
            Log.w("LiveBroadcastManager", "⚠️ Failed to configure audio: ${e.message}")
        }
    }

    /**
     * Uses the same communication mode as listening, but turns speakerphone off while the
     * microphone is captured. stopBroadcast later restores MODE_NORMAL.
     */
    private fun configureAudioForBroadcasting() {
        try {
            val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            @Suppress("DEPRECATION")
            manager.mode = AudioManager.MODE_IN_COMMUNICATION
            Log.d("LiveBroadcastManager", "✓ AudioManager.MODE_IN_COMMUNICATION set for broadcasting")
            
            // Disable loudspeaker while broadcasting from the microphone.
            manager.isSpeakerphoneOn = false
            Log.d("LiveBroadcastManager", "✓ Speaker disabled for microphone input optimization")
        } catch (e: Exception) {
            Log.w("LiveBroadcastManager", "⚠️ Failed to configure broadcast audio: ${e.message}")
        }
    }

    // ======================== BROADCASTER ========================

    fun startBroadcast(roomId: String, anonymous: Boolean = false, roomName: String = "") {
        // Guard against double start
        if (isBroadcasting) {
            Log.w("LiveBroadcastManager", "Already broadcasting, ignoring duplicate start")
            return
        }

        // Set before any asynchronous work, so the guard above rejects a second start while this
        // one is still initializing or waiting on the claim. Every early return below sets it back
        // to false.
        isBroadcasting = true
        broadcastRoomId = roomId
        // Falls back to the room id, e.g. startBroadcast("r1") later announces roomName "r1".
        broadcastRoomName = roomName.ifEmpty { roomId }

        // Asks for echo cancellation, noise suppression, automatic gain and a high-pass filter as
        // mandatory constraints on the microphone source.
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            mandatory.add(MediaConstraints.KeyValuePair("googHighpassFilter", "true"))
        }

        // Dispose any stale AudioTrack or AudioSource left over from a previous
        // broadcast session so the new source starts fresh.
        if (localAudioTrack != null || localAudioSource != null) {
            Log.w("LiveBroadcastManager", "Stale audio resources found — disposing before new broadcast")
            try { localAudioTrack?.dispose() } catch (e: Exception) { Log.w("LiveBroadcastManager", "Stale track dispose: ${e.message}") }
            try { localAudioSource?.dispose() } catch (e: Exception) { Log.w("LiveBroadcastManager", "Stale source dispose: ${e.message}") }
            localAudioTrack = null
            localAudioSource = null
        }

        // Try audio initialization — if it fails, reset the process-wide factory
        // and retry once before giving up.
        var audioInitOk = tryCreateAudio(constraints, factory)
        // The second attempt rebuilds the factory and its audio device module from scratch.
        // sharedFactory is disposed and nulled under the lock, so the factory getter in the retry
        // call below creates a new one.
        if (!audioInitOk) {
            Log.w("LiveBroadcastManager", "Audio init failed on first attempt — resetting shared factory for retry")
            synchronized(factoryLock) {
                try { sharedFactory?.dispose() } catch (e: Exception) { Log.w("LiveBroadcastManager", "Factory dispose: ${e.message}") }
                sharedFactory = null
            }
            audioInitOk = tryCreateAudio(constraints, factory)
        }
        // Both attempts failed. Nothing has been claimed or written to the database yet, and
        // tryCreateAudio left both audio fields null, so undoing the two flags lets a later
        // startBroadcast proceed.
        if (!audioInitOk) {
            isBroadcasting = false
            broadcastRoomId = ""
            onBroadcastStatus?.invoke("❌ Microphone unavailable — please try again")
            return
        }

        // Audio mode is changed only after the microphone is confirmed.
        configureAudioForBroadcasting()
        // Publish this session's processor
        activeProcessor = broadcastAudioProcessor
        
        // Broadcaster track gain
        localAudioTrack?.setVolume(1.5)
        Log.d("LiveBroadcastManager", "Broadcaster gain set to 1.5")

        // The signed-in user ID is required to claim the room
        val broadcasterId = Firebase.auth.currentUser?.uid ?: run {
            // This check runs after the microphone was opened. This path resets the flags so a
            // later start is accepted; the audio track it leaves behind is disposed by the
            // stale-resource branch at the next start.
            val msg = "❌ Not signed in — cannot broadcast"
            Log.e("LiveBroadcastManager", msg)
            isBroadcasting = false
            broadcastRoomId = ""
            onBroadcastStatus?.invoke(msg)
            return
        }

        // Claim broadcasterId with a Firebase transaction so two simultaneous
        // broadcasters can never both win the slot. If the heartbeat is older
        // than 60 s the existing claim is treated as stale and may be taken over.
        val txnRef  = database.child("prayerRooms/$roomId/webrtc/broadcasterId")
        // The heartbeat is read once before the claim, and the staleness flag it yields is passed
        // into BroadcastClaimTransaction together with this manager.
        val hbRef   = database.child("prayerRooms/$roomId/webrtc/broadcasterHeartbeat")
        // The claim is started inside this read's completion callback, so startBroadcast returns
        // before the room is claimed. What happens next depends on how the transaction completes.
        hbRef.get().addOnCompleteListener { hbTask ->
            // A failed read (e.g. offline) reads as no heartbeat.
            val lastHeartbeatMs = (if (hbTask.isSuccessful) hbTask.result else null)?.getValue(Long::class.java) ?: 0L
            // Worked example: now = 1,000,000 ms and heartbeat = 930,000 gives 930,000 < 940,000,
            // so the claim is stale. A heartbeat of 950,000 is not stale. A missing value reads as
            // 0 and is always stale.
            val isStale = lastHeartbeatMs < System.currentTimeMillis() - STALE_BROADCASTER_MS
            // The claim also marks the room live (webrtc/isActive, its start time) and clears the
            // listeners of an earlier session.
            txnRef.runTransaction(BroadcastClaimTransaction(broadcasterId, isStale, roomId, this))
        }
    }

    /**
     * Creates the microphone source and track from the given factory and stores them in the two
     * audio fields. On any failure it disposes the source, nulls both fields and returns false, so
     * the caller finds either both set or both null.
     */
    private fun tryCreateAudio(
        constraints: MediaConstraints,
        factory: PeerConnectionFactory
    ): Boolean {
        return try {
            // Null results are turned into exceptions, so a null return and a thrown error go
            // through the same cleanup below.
            val src = factory.createAudioSource(constraints)
                ?: throw Exception("createAudioSource returned null")
            localAudioSource = src
            // The track id is fixed, so every peer carries the same track under the same id.
            val track = factory.createAudioTrack("ARDAMSa0", src)
                ?: throw Exception("createAudioTrack returned null")
            localAudioTrack = track
            // Explicitly enable the track to capture microphone audio
            track.setEnabled(true)
            Log.d("LiveBroadcastManager", "✓ Audio track created and enabled for microphone capture")
            true
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "Audio init failed: ${e.message}")
            try { localAudioSource?.dispose() } catch (_: Exception) {}
            localAudioTrack  = null
            localAudioSource = null
            false
        }
    }

    /**
     * Runs after a successful claim. It stamps liveSinceMs, publishes the broadcast under
     * currentBroadcast and activeBroadcasts, and starts the heartbeat. Only then does it start
     * watching the gate and listeners, so no peer is built before the room is claimed.
     */
    internal fun onClaimSucceeded(roomId: String, broadcasterId: String) {
        Log.d("LiveBroadcastManager", "Successfully claimed room $roomId for broadcast")
        // A non-zero liveSinceMs is what makes stopBroadcast write a history entry.
        liveSinceMs = System.currentTimeMillis()

        // Sync status: Set currentBroadcast/isActive = true so listeners know broadcast is live
        database.child("prayerRooms/$roomId/currentBroadcast/isActive").setValue(true)
            .addOnFailureListener { e ->
                Log.w("LiveBroadcastManager", "Failed to sync currentBroadcast/isActive: ${e.message}")
            }

        // Announce the broadcast only after the claim is confirmed.
        database.child("activeBroadcasts/$roomId").setValue(
            mapOf(
                "roomName"      to (broadcastRoomName.ifEmpty { roomId }),
                "broadcasterId" to broadcasterId,
                "timestamp"     to System.currentTimeMillis()
            )
        ).addOnSuccessListener {
            // Guest discovery node written successfully
        }.addOnFailureListener { e ->
            Log.e("LiveBroadcastManager", "❌ CRITICAL: Failed to announce broadcast in activeBroadcasts/$roomId: ${e.message}", e)
            Log.e("LiveBroadcastManager", "Listeners will not detect this broadcast. Check Firebase write permissions.")
        }

        // The first beat is posted at once, so the heartbeat node is fresh right after the claim.
        startHeartbeat(roomId)
        val msg = "🔴 Live — waiting for listeners"
        Log.d("LiveBroadcastManager", "onBroadcastStatus: $msg")
        onBroadcastStatus?.invoke(msg)
        onBroadcasterId?.invoke(broadcasterId)
        // Keep the gate cache live for the lifetime of this broadcast.
        watchRoomGate(roomId)
        // The push watcher and the poll run side by side, and both feed connectToListener.
        // connectToListener stores the peer synchronously on the main thread, so whichever sees a
        // waiting listener second finds the existing peer and leaves it alone.
        watchForListeners(roomId)
        startListenerPolling(roomId)  // fallback detection
        Log.d("[WebRTC]", "✓ Listener polling started as fallback detection mechanism")
    }

    /**
     * Writes [System.currentTimeMillis] to
     * `prayerRooms/$roomId/webrtc/broadcasterHeartbeat` every 20 s while broadcasting.
     */
    private fun startHeartbeat(roomId: String) {
        // Cancels any earlier heartbeat, so a repeated claim never runs two loops.
        stopHeartbeat()
        heartbeatRunnable = object : Runnable {
            override fun run() {
                // The loop stops itself without rescheduling once isBroadcasting is false.
                // stopHeartbeat also removes the pending post.
                if (!isBroadcasting) return
                database.child("prayerRooms/$roomId/webrtc/broadcasterHeartbeat")
                    .setValue(System.currentTimeMillis())
                    .addOnFailureListener { e ->
                        Log.w("LiveBroadcastManager", "Heartbeat write failed: ${e.message}")
                    }
                // Reschedules every 20,000 ms. Since STALE_BROADCASTER_MS is 60,000, another
                // device can take over the room only after about three missed beats.
                mainHandler.postDelayed(this, 20_000L)
            }
        }
        mainHandler.post(heartbeatRunnable!!)
    }

    /**
     * Does nothing when no heartbeat is scheduled.
     */
    private fun stopHeartbeat() {
        heartbeatRunnable?.let { mainHandler.removeCallbacks(it) }
        heartbeatRunnable = null
    }

    /**
     * Periodic poll of /webrtc/listeners so new listeners are detected even if
     * the Firebase push listener misses events.
     * Runs every [LISTENER_POLL_INTERVAL_MS] ms until broadcast stops.
     */
    private fun startListenerPolling(roomId: String) {
        // Replaces any running poll, so one manager has at most one loop.
        stopListenerPolling()
        listenerPollRunnable = object : Runnable {
            override fun run() {
                // Stops the loop when the broadcast has ended or moved to another room. Returning
                // here skips the reschedule at the end.
                if (!isBroadcasting || broadcastRoomId != roomId) return
                val ref = database.child("prayerRooms/$roomId/webrtc/listeners")
                // The read is asynchronous. The next poll is scheduled right after issuing it, not
                // after it completes, so slow reads can overlap.
                ref.get().addOnSuccessListener { snapshot ->
                    for (child in snapshot.children) {
                        val targetId = child.key ?: continue
                        // A node without status reads as "" and is skipped below. A node without
                        // timestamp reads as 0; it can still be connected, but it never counts as
                        // re-registered.
                        val status = child.child("status").getValue(String::class.java) ?: ""
                        val listenerTs = child.child("timestamp").getValue(Long::class.java) ?: 0L
                        // Only listeners asking for a connection are handled. Nodes with status
                        // connected, offer_received or anything else are left alone.
                        if (status != "waiting" && status != "reconnecting") continue
                        val existingPc = broadcasterPeers[targetId]
                        if (existingPc == null) {
                            // Never seen — create peer connection
                            val ok = connectToListener(roomId, targetId)
                            // The timestamp is recorded only when connectToListener returned true.
                            // A deferred or refused listener stays unrecorded, so the next poll
                            // handles it as new.
                            if (ok) peerListenerTs[targetId] = listenerTs
                        } else {
                            val iceState = existingPc.iceConnectionState()
                            // tsChanged is false when no timestamp was recorded, because the
                            // missing value defaults to the new one. Example: recorded 5,000 and
                            // node now 7,000 gives true, a re-registration. Nothing recorded gives
                            // false, and a node timestamp of 0 gives false.
                            val tsChanged = listenerTs > 0L &&
                                listenerTs != (peerListenerTs[targetId] ?: listenerTs)
                            // Peers that failed, disconnected or closed are rebuilt. Peers in NEW,
                            // CHECKING or CONNECTED with an unchanged timestamp are kept.
                            val needsReconnect = iceState == PeerConnection.IceConnectionState.FAILED ||
                                iceState == PeerConnection.IceConnectionState.DISCONNECTED ||
                                iceState == PeerConnection.IceConnectionState.CLOSED ||
                                tsChanged
                            if (needsReconnect) {
                                // Cleanup deletes the old peer's offer, answer and both candidate
                                // lists before connectToListener issues the new offer's writes.
                                cleanupBroadcasterPeer(roomId, targetId)
                                val ok = connectToListener(roomId, targetId)
                                if (ok) peerListenerTs[targetId] = listenerTs
                            }
                        }
                    }
                    // Runs after every successful poll, even when nothing changed, so the count
                    // and status line are refreshed about every 2 s.
                    updateBroadcasterStatus()
                }.addOnFailureListener { e ->
                    Log.w("[WebRTC]", "Listener poll failed: ${e.message}")
                }
                mainHandler.postDelayed(this, LISTENER_POLL_INTERVAL_MS)
            }
        }
        mainHandler.post(listenerPollRunnable!!)
    }

    private fun stopListenerPolling() {
        listenerPollRunnable?.let { mainHandler.removeCallbacks(it) }
        listenerPollRunnable = null
    }

    // ── Access control ────────────────────────────────────────────────────────
    // Mirror the room's access, admin, admins and members nodes for the
    // lifetime of the broadcast.
    private fun watchRoomGate(roomId: String) {
        // Detaches the previous room's gate watchers and resets the cache, so gateLoaded starts
        // false for this room.
        stopWatchingRoomGate()
        val room = database.child("prayerRooms/$roomId")
        // Every node's first value must land before listenerAllowed() stops
        // deferring — subscribing to all four up front makes "loaded" mean just that.
        var awaiting = 4
        // Attaches one persistent value watcher to a child of the room. Each watcher has its own
        // first flag, but awaiting is one local captured by all four, so the countdown reaches 0
        // only after each node delivered once.
        fun watch(path: String, onValue: (DataSnapshot) -> Unit) {
            var first = true
            val ref = room.child(path)
            val l = object : ValueEventListener {
                override fun onDataChange(s: DataSnapshot) {
                    // The cache is updated before the countdown, so when gateLoaded turns true the
                    // fourth node's value is already in place.
                    onValue(s)
                    // first is cleared just below, so the drop check after this block runs on
                    // every delivery. Until all four nodes have arrived it drops nobody, because
                    // listenerAllowed returns null and only false results are dropped.
                    if (first) {
                        first = false
                        awaiting -= 1
                        // All four nodes delivered → gate loaded
                        if (awaiting == 0) gateLoaded = true
                    }
                    // Live change after join → immediately drop anyone just revoked
                    if (!first || !gateLoaded) dropPeersNoLongerAllowed(roomId)
                }
                override fun onCancelled(error: DatabaseError) {
                    // First-value cancelled → release the defer gate so we fall back
                    // to the fail-closed path instead of deferring forever.
                    if (first) { first = false; awaiting -= 1; if (awaiting == 0) gateLoaded = true }
                }
            }
            ref.addValueEventListener(l)
            // Stored for stopWatchingRoomGate, which detaches each pair.
            gateListeners.add(ref to l)
        }
        // The raw value, or null when the node is missing, goes through RoomAccess.normalize.
        // listenerAllowed later tests the result with RoomAccess.isGated.
        watch("access") { s -> gateAccess = RoomAccess.normalize(s.getValue(String::class.java)) }
        watch("admin") { s -> gateAdmin = s.getValue(String::class.java) ?: "" }
        // The set is cleared and rebuilt on each delivery, so a uid that was deleted or set to
        // false drops out of the cache. Members are handled the same way below.
        watch("admins") { s ->
            gateAdmins.clear()
            for (child in s.children) if (child.getValue(Boolean::class.java) == true) child.key?.let(gateAdmins::add)
        }
        watch("members") { s ->
            gateMembers.clear()
            for (child in s.children) if (child.getValue(Boolean::class.java) == true) child.key?.let(gateMembers::add)
        }
    }

    private fun stopWatchingRoomGate() {
        // Detach errors are swallowed so the reset always runs. Afterwards the cache reads as not
        // loaded and public until watchRoomGate is called again.
        gateListeners.forEach { (ref, l) -> try { ref.removeEventListener(l) } catch (_: Exception) {} }
        gateListeners.clear()
        gateLoaded = false
        gateAccess = "public"
        gateAdmin = ""
        gateAdmins.clear()
        gateMembers.clear()
    }

    /**
     * Tri-state: true = member, false = genuinely not allowed, null = gate not
     * loaded yet.
     */
    private fun listenerAllowed(listenerNodeId: String): Boolean? {
        // Until all four gate nodes have delivered, the answer is null. Callers then neither
        // connect nor refuse.
        if (!gateLoaded) return null
        // Once loaded, rooms that RoomAccess does not treat as gated admit everyone, including
        // L_anon.
        if (!RoomAccess.isGated(gateAccess)) return true
        // Example: L_u42 becomes u42, which is allowed when it is the admin, in admins or in
        // members. L_ gives an empty uid and false. An id without the prefix is compared
        // unchanged.
        val uid = listenerNodeId.removePrefix("L_")
        if (uid.isEmpty()) return false
        return uid == gateAdmin || gateAdmins.contains(uid) || gateMembers.contains(uid)
    }

    /**
     * Tear down peer connections for anyone no longer on the gate, as soon as
     * the gate changes.
     */
    internal fun dropPeersNoLongerAllowed(roomId: String) {
        // Ignores calls for a room that is not the current broadcast.
        if (!isBroadcasting || broadcastRoomId != roomId) return
        // Keys are copied into a list first, so removing peers in the loop does not disturb the
        // iteration. Peers whose check returns null because the gate has not loaded are kept.
        val revoked = broadcasterPeers.keys.filter { listenerAllowed(it) == false }
        revoked.forEach { id ->
            Log.w("LiveBroadcastManager", "Dropping listener $id: no longer allowed in this room")
            cleanupBroadcasterPeer(roomId, id)
            // Removing the whole node also removes its status. Neither the watcher nor the poll
            // reconnects this listener until it writes its node again.
            database.child("prayerRooms/$roomId/webrtc/listeners/$id").removeValue()
        }
        // Posts a status refresh after every gate check, even when nobody was dropped.
        updateBroadcasterStatus()
    }

    /**
     * BROADCASTER triggers connection setup when listener nodes appear.
     * Also reconnects listeners whose peers died or who re-registered.
     */
    private fun watchForListeners(roomId: String) {
        val ref = database.child("prayerRooms/$roomId/webrtc/listeners")
        Log.d("[WebRTC]", "📢 Broadcaster watching for listeners at: prayerRooms/$roomId/webrtc/listeners")
        Log.e("LISTENER_TRACE", "🔵 BROADCASTER: Starting watchForListeners() at path: prayerRooms/$roomId/webrtc/listeners")

        // Master listener (root on /listeners)
        val listener = object : ValueEventListener {
            // Receives the whole listeners node on attach and on every change beneath it,
            // including the broadcaster's own offer and candidate writes. Repeated deliveries
            // therefore must not rebuild healthy peers, which is why only waiting or reconnecting
            // entries are acted on.
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    // Deliveries that arrive after stopBroadcast do nothing.
                    if (!isBroadcasting) return

                    val childCount = snapshot.childrenCount.toInt()
                    Log.d("[WebRTC]", "🔍 LISTENERS SNAPSHOT: $childCount children detected in Firebase")
                    Log.e("LISTENER_TRACE", "🔵 BROADCASTER: watchForListeners.onDataChange - detected $childCount listener nodes")
                    if (childCount == 0) {
                        Log.d("[WebRTC]", "   └─ (No listeners waiting yet)")
                        Log.e("LISTENER_TRACE", "   └─ No listeners yet (checking for new ones...)")
                    }

                    snapshot.children.forEach { child ->
                        val targetId = child.key ?: return@forEach
                        val status = child.child("status").getValue(String::class.java) ?: ""
                        val hasTimestamp = child.child("timestamp").exists()
                        val listenerTs = child.child("timestamp").getValue(Long::class.java) ?: 0L

                        Log.d("[WebRTC]", "   └─ Listener detected: id=$targetId status='$status' timestamp=$hasTimestamp")
                        Log.e("LISTENER_TRACE", "   └─ Listener node: id=$targetId, status='$status', has_timestamp=$hasTimestamp")

                        // Only create peer connection for clean entries
                        if (status == "waiting" || status == "reconnecting") {
                            val existingPc = broadcasterPeers[targetId]
                            if (existingPc == null) {
                                // New listener (not in broadcasterPeers)
                                Log.d("[WebRTC]", "      ✅ NEW LISTENER DETECTED - creating peer connection...")
                                Log.e("LISTENER_TRACE", "      ✅ NEW listener $targetId - creating peer connection")
                                val ok = connectToListener(roomId, targetId)
                                if (ok) {
                                    peerListenerTs[targetId] = listenerTs
                                    Log.d("[WebRTC]", "      ✓ Peer connection created successfully")
                                    Log.e("LISTENER_TRACE", "      ✓ Peer connection created successfully for listener $targetId")
                                } else {
                                    Log.e("[WebRTC]", "      ❌ FAILED to create peer connection for listener $targetId")
                                    Log.e("LISTENER_TRACE", "      ❌ FAILED to create peer connection for listener $targetId")
                                }
                            } else {
                                // Listener already known — check if it needs re-creation
                                // (ICE failed / disconnected / closed / timestamp changed = listener rejoined)
                                val iceState = existingPc.iceConnectionState()
                                // Same re-registration test as the poll. A listener that rewrote
                                // its node with a new timestamp gets a fresh peer even if ICE
                                // still looks healthy; handleOffer's reconnect and the
                                // offer-timeout retry both rewrite it.
                                val lastHandledTs = peerListenerTs[targetId]
                                val isReRegistered =
                                    listenerTs > 0 && listenerTs != (lastHandledTs ?: listenerTs)
                                val needsReconnect = iceState == PeerConnection.IceConnectionState.FAILED ||
                                    iceState == PeerConnection.IceConnectionState.DISCONNECTED ||
                                    iceState == PeerConnection.IceConnectionState.CLOSED ||
                                    isReRegistered

                                if (needsReconnect) {
                                    Log.d("[WebRTC]", "      🔄 RECONNECTING listener: $targetId (previous ice state=$iceState, reRegistered=$isReRegistered)")
                                    Log.e("LISTENER_TRACE", "      🔄 RECONNECTING listener $targetId (ice_state=$iceState, reRegistered=$isReRegistered)")
                                    cleanupBroadcasterPeer(roomId, targetId)
                                    val ok = connectToListener(roomId, targetId)
                                    if (ok) peerListenerTs[targetId] = listenerTs
                                } else {
                                    Log.d("[WebRTC]", "      ↔️ EXISTING CONNECTION: $targetId (ice state=$iceState, not reconnecting yet)")
                                    Log.e("LISTENER_TRACE", "      ↔️ Existing connection for listener $targetId (ice_state=$iceState)")
                                }
                            }
                        } else {
                            Log.d("[WebRTC]", "      ⏭️ SKIPPING (waiting for offer/answer/ICE handshake status='$status')")
                            Log.e("LISTENER_TRACE", "      ⏭️ Skipping listener (not in waiting state): status='$status'")
                        }
                    }
                    // Refreshes the count after every snapshot. The refresh is posted to the main
                    // thread.
                    updateBroadcasterStatus()
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "❌ Error in watchForListeners.onDataChange: ${e.message}", e)
                    Log.e("LISTENER_TRACE", "❌ Error in watchForListeners: ${e.message}")
                    e.printStackTrace()
                }
            }

            override fun onCancelled(error: DatabaseError) {
                try {
                    Log.e("[WebRTC]", "❌ watchForListeners cancelled: ${error.message}")
                    Log.e("LISTENER_TRACE", "❌ watchForListeners CANCELLED: ${error.message}")
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in watchForListeners.onCancelled: ${e.message}", e)
                }
            }
        }
        // A cancelled watcher only logs and is not re-attached. From then on the 2 s poll is the
        // only way new listeners are found during this broadcast.
        ref.addValueEventListener(listener)
        listenerMonitorListener = listener
    }

    /** Cleans up all per-listener resources on the broadcaster side */
    internal fun cleanupBroadcasterPeer(roomId: String, targetId: String) {
        // Each removal tolerates an id that was never fully set up, because missing map entries
        // are skipped.
        broadcasterPeers.remove(targetId)?.close()
        // Forgetting the candidate counter and the recorded timestamp means the next connection
        // for this id starts from index 0 and stores a fresh timestamp.
        broadcasterCandidateIdx.remove(targetId)
        peerListenerTs.remove(targetId)

        // Remove per-listener async-callback listeners
        answerListeners.remove(targetId)?.let { (ref, l) -> ref.removeEventListener(l) }
        // The stored listener is typed Any, so this branch picks the matching removeEventListener
        // overload.
        listenerCandidateListeners.remove(targetId)?.let { (ref, l) ->
            when (l) {
                is com.google.firebase.database.ValueEventListener -> ref.removeEventListener(l)
                is com.google.firebase.database.ChildEventListener -> ref.removeEventListener(l)
            }
        }

        // Delete the listener's signaling data so stale data doesn't block new connection attempts
        database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/offer").removeValue()
        // Only the four signaling children are deleted. The listener's status and timestamp stay,
        // so the node still exists after cleanup.
        database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/answer").removeValue()
        database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/broadcasterCandidates").removeValue()
        database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/listenerCandidates").removeValue()
    }

    /**
     * Forces a status refresh while broadcasting.
     */
    fun refreshBroadcastStatus() {
        if (isBroadcasting) updateBroadcasterStatus()
    }

    internal fun updateBroadcasterStatus() {
        // Posted to the main thread because it is called from WebRTC observer threads as well as
        // database callbacks. The count is taken when the post runs, not when it was requested.
        mainHandler.post {
            val connected = broadcasterPeers.values.count {
                val s = it.iceConnectionState()
                s == PeerConnection.IceConnectionState.CONNECTED ||
                s == PeerConnection.IceConnectionState.COMPLETED
            }
            // The count is reported even after the broadcast has stopped; only the status line is
            // suppressed.
            onListenerCount?.invoke(connected)
            // Only update status if still broadcasting — prevents stale messages after stop
            if (isBroadcasting) {
                val total = broadcasterPeers.size
                // Example: three peers, two CONNECTED and one CHECKING, give "🔴 Live — 2/3
                // listener(s) connected". No peers gives the waiting message.
                val msg = if (total == 0) "🔴 Live — waiting for listeners"
                          else "🔴 Live — $connected/$total listener(s) connected"
                Log.d("LiveBroadcastManager", "onBroadcastStatus: $msg")
                onBroadcastStatus?.invoke(msg)
            }
        }
    }

    // BROADCASTER: Create and send offer to each listener
    internal fun connectToListener(roomId: String, targetId: String): Boolean {
        // Returns true once the peer exists, carries the microphone track and an offer has been
        // requested. The offer write and the answer watch happen later in SDP callbacks. Callers
        // record the listener's timestamp only on true, so any false return leaves the listener to
        // be tried again.
        when (listenerAllowed(targetId)) {
            null -> {
                // Gate not loaded yet — defer; the listener is retried on the next update.
                Log.d("LiveBroadcastManager", "Deferring listener $targetId until the room's access has loaded")
                return false
            }
            false -> {
                Log.w("LiveBroadcastManager", "Refusing listener $targetId: not a member of room $roomId")
                // A refusal deletes the listener's whole node, so this listener is not retried
                // until it registers again.
                database.child("prayerRooms/$roomId/webrtc/listeners/$targetId").removeValue()
                return false
            }
            true -> { }   // allowed — proceed below
        }
        val pc = createPeerConnection(object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                try {
                    // The per-listener counter gives each candidate its own child (0, 1, 2…), so
                    // later candidates never overwrite earlier ones. The listener's
                    // ChildEventListener sees each one as a new child.
                    val idx = broadcasterCandidateIdx.getOrDefault(targetId, 0)
                    broadcasterCandidateIdx[targetId] = idx + 1
                    database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/broadcasterCandidates/$idx").setValue(
                        mapOf("sdp" to candidate.sdp, "sdpMid" to candidate.sdpMid,
                              "sdpMLineIndex" to candidate.sdpMLineIndex)
                    ).addOnFailureListener { e ->
                        Log.w("LiveBroadcastManager", "Failed to write ICE candidate: ${e.message}")
                    }
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in onIceCandidate: ${e.message}")
                }
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                try {
                    Log.d("LiveBroadcastManager", "Broadcaster ICE [$targetId]: $state")
                    // Writing connected also takes the listener out of the waiting and
                    // reconnecting states that the watcher and poll act on.
                    if (state == PeerConnection.IceConnectionState.CONNECTED ||
                        state == PeerConnection.IceConnectionState.COMPLETED) {
                        database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/status").setValue("connected")
                    }
                    // Called on every state change, so the connected count follows each peer up
                    // and down.
                    updateBroadcasterStatus()
                    // After stopBroadcast clears isBroadcasting, peers closing during teardown do
                    // not rewrite their status. During a broadcast, the reconnecting status
                    // combined with this ICE state makes the watcher and poll rebuild the peer.
                    if ((state == PeerConnection.IceConnectionState.FAILED ||
                         state == PeerConnection.IceConnectionState.DISCONNECTED ||
                         state == PeerConnection.IceConnectionState.CLOSED) && isBroadcasting) {
                        // Mark listener status as "reconnecting" in Firebase
                        database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/status").setValue("reconnecting")
                    }
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in onIceConnectionChange: ${e.message}")
                }
            }
            // The remaining observer events are ignored on the broadcaster side, which only sends
            // audio.
            override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {}
            override fun onSignalingChange(state: PeerConnection.SignalingState) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onAddStream(s: MediaStream) {}
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(dc: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onIceConnectionReceivingChange(r: Boolean) {}
            override fun onAddTrack(r: RtpReceiver, s: Array<out MediaStream>) {}
        }) ?: run {
            Log.e("LiveBroadcastManager", "❌ Failed to create PeerConnection for listener $targetId - createPeerConnection returned null")
            return false
        }

        // Without a microphone track there is nothing to send, so the peer is closed and never
        // entered into broadcasterPeers.
        if (localAudioTrack == null) {
            Log.e("LiveBroadcastManager", "❌ Cannot connect listener $targetId: localAudioTrack is null (broadcaster not streaming?)")
            pc.close()
            return false
        }

        Log.d("LiveBroadcastManager", "✓ PeerConnection created for listener $targetId, adding audio track")
        try {
            // Adding the track with stream id ARDAMSs0 is what puts an audio section into the
            // offer created below.
            val sender = pc.addTrack(localAudioTrack!!, listOf("ARDAMSs0")) ?: run {
                Log.e("LiveBroadcastManager", "❌ Failed to add audio track - addTrack returned null!")
                // The peer is not yet in broadcasterPeers here, so this cleanup clears only the
                // database signaling children and any entries left under this id.
                cleanupBroadcasterPeer(roomId, targetId)
                return false
            }
            Log.d("LiveBroadcastManager", "✓ Audio track added successfully to peer connection")
            Log.d("LiveBroadcastManager", "   Track: ${sender.track()?.id()} kind=${sender.track()?.kind()}")
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "❌ Exception adding audio track: ${e.message}", e)
            cleanupBroadcasterPeer(roomId, targetId)
            return false
        }

        // The peer is registered only after the track is attached. A listener whose setup failed
        // earlier therefore has no entry and is treated as new by the next snapshot or poll.
        broadcasterPeers[targetId] = pc
        // The counter starts at 0 for this peer, matching the broadcasterCandidates child names
        // the listener reads.
        broadcasterCandidateIdx[targetId] = 0
        Log.d("LiveBroadcastManager", "✓ Peer added to broadcasterPeers map")

        // No extra offer options are set, so the offer is built from the attached send track
        // alone.
        val offerConstraints = MediaConstraints()

        pc.createOffer(object : SdpObserver {
            override fun onCreateSuccess(offer: SessionDescription) {
                try {
                    Log.d("LiveBroadcastManager", "✓ SDP Offer created for $targetId")
                    // The offer is written only after setLocalDescription succeeds. ICE gathering
                    // starts with that call, so broadcaster candidates may reach the database
                    // before or after the offer.
                    pc.setLocalDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            try {
                                Log.d("LiveBroadcastManager", "✓ Local description set, writing offer to Firebase")
                                database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/offer").setValue(
                                    mapOf("sdp" to offer.description, "type" to offer.type.canonicalForm())
                                ).addOnFailureListener { e ->
                                    Log.e("LiveBroadcastManager", "❌ Failed to write offer to $targetId: ${e.message}")
                                    // A failed offer write tears the peer down. The listener's
                                    // waiting status is untouched, so the next snapshot or poll
                                    // tries again.
                                    cleanupBroadcasterPeer(roomId, targetId)
                                }
                                // Start watching for answer + listener ICE only after local description is set
                                watchForAnswer(roomId, targetId, pc)
                                watchForListenerCandidates(roomId, targetId, pc)
                            } catch (e: Exception) {
                                Log.e("LiveBroadcastManager", "Error in setLocalDescription success: ${e.message}")
                            }
                        }
                        override fun onSetFailure(e: String?) {
                            Log.e("LiveBroadcastManager", "❌ Failed to set local description for $targetId: $e")
                            cleanupBroadcasterPeer(roomId, targetId)
                        }
                        override fun onCreateSuccess(d: SessionDescription?) {}
                        override fun onCreateFailure(s: String?) {}
                    }, offer)
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in createOffer.onCreateSuccess: ${e.message}")
                }
            }
            override fun onCreateFailure(error: String?) {
                Log.e("LiveBroadcastManager", "❌ Failed to create offer for $targetId: $error")
                // As with a failed write, no peer is left in the map, and the next snapshot or
                // poll starts over for this listener.
                cleanupBroadcasterPeer(roomId, targetId)
            }
            override fun onSetFailure(e: String?) {}
            override fun onSetSuccess() {}
        }, offerConstraints)
        return true
    }

    /**
     * Applies the first valid answer under the listener's node to the given peer and then detaches
     * itself, so later rewrites of the answer are ignored for this peer.
     */
    internal fun watchForAnswer(
        roomId: String,
        targetId: String,
        pc: PeerConnection
    ) {
        val answerRef = database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/answer")
        val listener = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    // No sdp child yet (the node is usually empty on attach) keeps the watcher
                    // waiting for the next change.
                    val sdp = snapshot.child("sdp").getValue(String::class.java) ?: return
                    // An invalid answer is skipped without detaching, so a valid rewrite is still
                    // accepted.
                    if (!isValidSdp(sdp)) {
                        Log.e("LiveBroadcastManager", "❌ Invalid answer SDP received for listener $targetId")
                        return
                    }
                    if (pc.remoteDescription != null) {
                        Log.d("LiveBroadcastManager", "⏭️ Already have remote description, ignoring duplicate answer")
                        return
                    }
                    Log.d("LiveBroadcastManager", "📥 ANSWER RECEIVED from listener $targetId - setting as remote description")
                    pc.setRemoteDescription(object : SdpObserver {
                        override fun onSetSuccess() {
                            try {
                                Log.d("LiveBroadcastManager", "✅ Remote answer successfully set for $targetId")
                                Log.e("LISTENER_TRACE", "✅ BROADCASTER: Remote answer successfully set for listener $targetId")
                                // Only refreshes the status line; the connected count rises once
                                // ICE reaches CONNECTED.
                                updateBroadcasterStatus()
                            } catch (e: Exception) {
                                Log.e("LiveBroadcastManager", "Error in setRemoteDescription.onSetSuccess: ${e.message}")
                            }
                        }
                        override fun onSetFailure(e: String?) {
                            Log.e("LiveBroadcastManager", "❌ Failed to set remote description for $targetId: $e")
                        }
                        override fun onCreateSuccess(d: SessionDescription?) {}
                        override fun onCreateFailure(s: String?) {}
                    }, SessionDescription(SessionDescription.Type.ANSWER, sdp))
                    // Detaches right after requesting setRemoteDescription, before its result
                    // arrives. A failed set is only logged, and this watcher is not attached
                    // again.
                    answerRef.removeEventListener(this)
                    answerListeners.remove(targetId)
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "❌ Error in watchForAnswer.onDataChange: ${e.message}", e)
                }
            }
            override fun onCancelled(e: DatabaseError) {
                try { Log.e("LiveBroadcastManager", "❌ watchForAnswer cancelled: ${e.message}") }
                catch (ex: Exception) { Log.e("LiveBroadcastManager", "Error in watchForAnswer.onCancelled: ${ex.message}", ex) }
            }
        }
        // Stored before attaching, so cleanupBroadcasterPeer can find it even if the first
        // callback has not arrived.
        answerListeners[targetId] = answerRef to listener
        answerRef.addValueEventListener(listener)
    }

    /**
     * Watches for ICE candidates from this specific listener and adds them to the peer connection.
     * Candidates appear in sequence at listeners/$listenerId/listenerCandidates as the
     * listener's ICE agent discovers network paths.
     */
    internal fun watchForListenerCandidates(
        roomId: String,
        targetId: String,
        pc: PeerConnection
    ) {
        val ref = database.child("prayerRooms/$roomId/webrtc/listeners/$targetId/listenerCandidates")
        val listener = object : com.google.firebase.database.ChildEventListener {
            // Existing children are delivered on attach and new ones as they appear. All three
            // fields must be present; unlike CandidateChildListener, a candidate missing sdpMid or
            // sdpMLineIndex is dropped here.
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                try {
                    val sdp = snapshot.child("sdp").getValue(String::class.java) ?: return
                    val sdpMid = snapshot.child("sdpMid").getValue(String::class.java) ?: return
                    val sdpMLineIndex = snapshot.child("sdpMLineIndex").getValue(Int::class.java) ?: return
                    pc.addIceCandidate(IceCandidate(sdpMid, sdpMLineIndex, sdp))
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error adding listener ICE candidate: ${e.message}")
                }
            }
            override fun onChildChanged(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onChildRemoved(snapshot: DataSnapshot) {}
            override fun onChildMoved(snapshot: DataSnapshot, previousChildName: String?) {}
            override fun onCancelled(error: DatabaseError) {
                Log.e("LiveBroadcastManager", "❌ AUDIO ROUTING: watchForListenerCandidates listener cancelled: ${error.message}")
            }
        }
        listenerCandidateListeners[targetId] = ref to listener
        ref.addChildEventListener(listener)
        Log.d("LiveBroadcastManager", "✅ connectToListener complete for $targetId - now waiting for answer & candidates")
    }

    /**
     * Tears down in a fixed order: clear the flag, stop the timers, remove the heartbeat node,
     * detach the watchers, record history, close the peers, dispose the audio, clear the database
     * state, then fire the callbacks. It returns early when not broadcasting, so a second call
     * only logs.
     */
    fun stopBroadcast() {
        val appLogger = AppLogger.get()
        appLogger.w("LiveBroadcastManager", "❌ stopBroadcast() called — isBroadcasting=$isBroadcasting, roomId=$broadcastRoomId")
        Log.d("LiveBroadcastManager", "stopBroadcast() called — isBroadcasting=$isBroadcasting")
        
        // Capture a stack trace to see where stop was called from
        try {
            // The trace is logged in full to logcat and its first 200 characters to AppLogger.
            val stackTrace = Log.getStackTraceString(Exception("stopBroadcast stacktrace"))
            Log.d("LiveBroadcastManager", "stopBroadcast stacktrace:\n$stackTrace")
            appLogger.d("LiveBroadcastManager", "Stop initiated from: ${stackTrace.take(200)}")
        } catch (e: Exception) {
            Log.w("LiveBroadcastManager", "Failed to capture stacktrace: ${e.message}")
        }
        
        // Nothing to do when not broadcasting
        if (!isBroadcasting) {
            appLogger.w("LiveBroadcastManager", "⏭️ Already stopped - nothing to do")
            return
        }
        // Cleared first, so heartbeat, poll, gate and ICE callbacks that run during teardown see
        // the broadcast as over.
        isBroadcasting = false

        // Capture roomId before it is cleared below
        val roomId = broadcastRoomId
        
        // Stop heartbeat and listener polling immediately
        stopHeartbeat()
        stopListenerPolling()
        
        // Clear broadcasterHeartbeat first so listeners see the broadcast has stopped
        if (roomId.isNotEmpty()) {
            // With the heartbeat gone it reads as 0, which the stale check in startBroadcast and
            // the listener's offer-timeout check treat as no live broadcaster.
            database.child("prayerRooms/$roomId/webrtc/broadcasterHeartbeat").removeValue()
                .addOnFailureListener { e -> Log.w("LiveBroadcastManager", "Failed to clear heartbeat: ${e.message}") }
        }
        // Detached through a path built from the captured roomId, the room the watcher was
        // attached on.
        listenerMonitorListener?.let {
            try { database.child("prayerRooms/$roomId/webrtc/listeners").removeEventListener(it) }
            catch (e: Exception) { Log.e("LiveBroadcastManager", "Error removing listener monitor: ${e.message}") }
        }
        listenerMonitorListener = null
        stopWatchingRoomGate()
        // Remove all per-listener async-callback listeners
        answerListeners.forEach { (_, pair) ->
            try { pair.first.removeEventListener(pair.second) } catch (_: Exception) {}
        }
        answerListeners.clear()
        listenerCandidateListeners.forEach { (_, pair) ->
            try {
                when (val l = pair.second) {
                    is ValueEventListener -> pair.first.removeEventListener(l)
                    is com.google.firebase.database.ChildEventListener -> pair.first.removeEventListener(l)
                }
            } catch (_: Exception) {}
        }
        listenerCandidateListeners.clear()
        // Capture audio resources before nulling them
        val capturedTrack = localAudioTrack
        // The fields are nulled before disposal, so connectToListener, which checks
        // localAudioTrack, cannot attach the track from here on. Disposal itself waits until every
        // peer is closed below.
        val capturedSource = localAudioSource
        localAudioTrack = null
        localAudioSource = null
        // A broadcast that went live records itself in the history Analytics reads.
        if (liveSinceMs > 0L) {
            val history = OfflineCacheManager.getInstance(context)
            // Example: live since 1,000,000 ms and stopped at 1,125,400 gives 125 seconds,
            // truncated.
            val seconds = ((System.currentTimeMillis() - liveSinceMs) / 1000).toInt()
            // Read before broadcasterPeers is cleared below. It counts every peer built, connected
            // or not.
            val listeners = broadcasterPeers.size
            // Quality is read from the settings at stop time.
            val quality = SettingsFragment.getAudioQuality(context)
            // Copied because liveSinceMs is zeroed below, before the asynchronous queue read
            // completes.
            val startedAt = liveSinceMs
            // The prayer it served: a prayer entry of the room's queue within 30 minutes of its start.
            database.child("prayerRooms/$roomId/prayerQueue").get().addOnCompleteListener { task ->
                val prayerType = (if (task.isSuccessful) task.result else null)?.children?.map { PrayerQueue.fromSnapshot(it) }
                    ?.firstOrNull { it.entryType == "prayer" && it.occursNear(startedAt, 30 * 60_000L) }?.prayerName ?: ""
                // A failed read or no matching entry records an empty prayer type. The window
                // passed to occursNear is 30 × 60,000 = 1,800,000 ms. The history write runs on
                // the IO dispatcher in a new scope, independent of this call.
                CoroutineScope(Dispatchers.IO).launch { history.recordBroadcast(roomId, prayerType, "", seconds, listeners, quality) }
            }
            // The next session stays at 0 until its own claim succeeds.
            liveSinceMs = 0L
        }
        broadcasterPeers.values.forEach { pc ->
            try { pc.close() } catch (e: Exception) { Log.w("LiveBroadcastManager", "Error closing peer: ${e.message}") }
        }
        broadcasterPeers.clear()
        broadcasterCandidateIdx.clear()
        // Dispose audio after all peers are closed
        try {
            capturedTrack?.dispose()
            capturedSource?.dispose()
        } catch (e: Exception) { Log.w("LiveBroadcastManager", "Error disposing audio: ${e.message}") }

        // Release this session's audio processor
        broadcastAudioProcessor.release()
        // Cleared right after release. The shared field then reads null until the next broadcast
        // publishes a processor.
        activeProcessor = null

        // Clear Firebase — use roomId captured before broadcastRoomId was zeroed
        if (roomId.isNotEmpty()) {
            // Five writes follow, none awaited: webrtc/isActive set false (twice), the listeners
            // node removed so the next broadcast starts empty, currentBroadcast reset with an
            // empty broadcastId, and the activeBroadcasts entry deleted. Each failure is only
            // logged.
            val stateLogger = AppLogger.get()
            stateLogger.d("LiveBroadcastManager", "📵 Clearing Firebase broadcast state for room $roomId...")
            
            // Set webrtc/isActive = false so other devices know broadcast has ended
            database.child("prayerRooms/$roomId/webrtc/isActive").setValue(false)
                .addOnSuccessListener { stateLogger.d("LiveBroadcastManager", "✓ Set webrtc/isActive=false (broadcast symbolically ended)") }
                .addOnFailureListener { e ->
                    Log.w("LiveBroadcastManager", "Failed to set isActive=false: ${e.message}")
                    stateLogger.e("LiveBroadcastManager", "❌ Could not set isActive=false: ${e.message}")
                }
            
            // Clear listeners to allow fresh connections on next broadcast
            database.child("prayerRooms/$roomId/webrtc/listeners").removeValue()
                .addOnSuccessListener { stateLogger.d("LiveBroadcastManager", "✓ Listeners cleared") }
                .addOnFailureListener { e ->
                    Log.w("LiveBroadcastManager", "Failed to clear listeners: ${e.message}")
                    stateLogger.e("LiveBroadcastManager", "❌ Could not clear listeners: ${e.message}")
                }
            
            // Update currentBroadcast state
            database.child("prayerRooms/$roomId/currentBroadcast")
                .updateChildren(mapOf("isActive" to false, "broadcastId" to ""))
                .addOnSuccessListener { stateLogger.d("LiveBroadcastManager", "✓ currentBroadcast updated") }
                .addOnFailureListener { e ->
                    Log.w("LiveBroadcastManager", "Failed to update currentBroadcast: ${e.message}")
                    stateLogger.e("LiveBroadcastManager", "❌ Could not update currentBroadcast: ${e.message}")
                }
            
            // Clear webrtc/isActive so the next broadcast doesn't detect a conflict
            database.child("prayerRooms/$roomId/webrtc/isActive").setValue(false)
                .addOnSuccessListener {
                    stateLogger.d("LiveBroadcastManager", "✓ Cleared webrtc/isActive (allows next broadcast)")
                }
                .addOnFailureListener { e ->
                    Log.w("LiveBroadcastManager", "Failed to clear webrtc/isActive: ${e.message}")
                    stateLogger.e("LiveBroadcastManager", "❌ CRITICAL: Could not clear webrtc/isActive - next broadcast will fail with phantom conflict: ${e.message}")
                }
            
            // Remove from activeBroadcasts so guest sees room as idle
            database.child("activeBroadcasts/$roomId").removeValue()
                .addOnSuccessListener { stateLogger.d("LiveBroadcastManager", "✓ activeBroadcasts/$roomId removed") }
                .addOnFailureListener { e ->
                    Log.w("LiveBroadcastManager", "Failed to remove activeBroadcast: ${e.message}")
                    stateLogger.e("LiveBroadcastManager", "❌ Could not remove activeBroadcast: ${e.message}")
                }
        }

        // Cleared only after the writes above used the captured roomId. The poll and gate code
        // compare against this field.
        broadcastRoomId = ""

        val msg = "Broadcast stopped"
        appLogger.i("LiveBroadcastManager", "✅ Broadcast state cleared - ready for next broadcast")
        Log.d("LiveBroadcastManager", "onBroadcastStatus: $msg")
        onBroadcastStatus?.invoke(msg)
        onListenerCount?.invoke(0)
        
        // Restore audio mode: switch back from MODE_IN_COMMUNICATION to MODE_NORMAL
        try {
            // Restores normal routing after the callbacks. Speakerphone is switched off as well,
            // which also undoes any listening setup on this device.
            val manager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            @Suppress("DEPRECATION")
            manager.mode = AudioManager.MODE_NORMAL
            manager.isSpeakerphoneOn = false
            Log.d("LiveBroadcastManager", "✓ Audio mode reset to NORMAL")
        } catch (e: Exception) {
            Log.w("LiveBroadcastManager", "⚠️ Failed to reset audio mode: ${e.message}")
        }
        
        try {
            appLogger.d("LiveBroadcastManager", "Invoking onBroadcastStopped callback to update UI")
            // Wrapped so a throwing UI handler cannot escape stopBroadcast; destroy() calls
            // stopListening right after it.
            onBroadcastStopped?.invoke()
        } catch (e: Exception) {
            Log.w("LiveBroadcastManager", "onBroadcastStopped handler threw: ${e.message}")
        }
    }

    // ======================== LISTENER ========================

    fun startListening(roomId: String, roomName: String = "broadcast") {
        try {
            Log.wtf("TOA_LISTENER", "🔴🔴🔴 START_LISTENING CALLED FOR ROOM: $roomId 🔴🔴🔴")
        } catch (_: Exception) {}
        Log.e("LiveBroadcastManager", "🔴 DEBUG: startListening() called with roomId=$roomId")
        Log.d("[WebRTC]", "━━━━ LISTENER START ━━━━ roomId=$roomId listenerUid=$listenerId")

        // Prevent duplicate listener registration
        // Only block re-entry if we're listening to the SAME room. New rooms can always start.
        if (isListeningState && listenRoomId == roomId) {
            Log.d("[WebRTC]", "⏭️ Already listening to room $roomId, skipping duplicate registration")
            return
        }
        
        try {
            // Ends any current session first (it does nothing when none is active), detaching its
            // watchers and deleting its listener node. stopListening reads listenRoomId, so it
            // must run before the fields below are reassigned.
            stopListening()
            listenRoomId = roomId
            listenRoomName = roomName
            isListeningState = true
            listenerCandidateIdx = 0
            consumedBroadcasterCandidateCount = 0
            // Retry state belongs to each session. Clearing it gives the new room three fresh
            // offer retries and an empty reconnect slot.
            retryScheduled = false
            offerRetryCount = 0

            // Configure audio for listening (enable speaker, etc.)
            configureAudioForListening()

            emitListenStatus("Connecting to broadcast…")

            Log.d("[WebRTC]", "📡 Watching prayerRooms/$roomId/webrtc/isActive for broadcast confirmation")

            // Listen for the broadcast to start via webrtc/isActive
            broadcastConfirmedActive = false
            val broadcastRef = database.child("prayerRooms/$roomId/webrtc/isActive")
            val activeListener = object : ValueEventListener {
                // Fires on attach with the current value and on every change. False or missing
                // values are ignored, so the watcher keeps waiting for the broadcast to start.
                override fun onDataChange(snapshot: DataSnapshot) {
                    val isActive = snapshot.getValue(Boolean::class.java) == true
                    if (!isActive) return
                    // Idempotent re-fires are fine
                    broadcastConfirmedActive = true
                    Log.d("[WebRTC]", "✓ Broadcast is ACTIVE on room $roomId — registering listener triggers onDataChange")
                    // The watcher detaches on the first true, so later flips do not start more
                    // offer watches; BroadcastActiveListener then tells when the broadcast ends.
                    database.child("prayerRooms/$roomId/webrtc/isActive").removeEventListener(this)
                    // broadcastActiveListener is overwritten with the new watcher, so
                    // stopListening detaches whichever watcher is actually attached.
                    broadcastActiveListener = BroadcastActiveListener(roomId, this@LiveBroadcastManager)
                        .also { broadcastRef.addValueEventListener(it) }
                    // watchForOffer guards itself, so this call and the 300 ms delayed call below
                    // start only one watch.
                    watchForOffer(roomId)
                }
                override fun onCancelled(e: DatabaseError) {
                    Log.e("[WebRTC]", "❌ Broadcast check cancelled: ${e.message}")
                    // A cancelled isActive watch is reported but not retried. The offer watch
                    // started by the 300 ms timer can still connect.
                    emitListenStatus("❌ Connection error: ${e.message}")
                }
            }
            // Stored before attaching, so a stopListening that runs before the first callback can
            // still detach it.
            broadcastActiveListener = activeListener
            broadcastRef.addValueEventListener(activeListener)
            
            // Register listener node with timestamp for broadcaster monitoring
            val listenerRef = database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId")
            Log.d("[WebRTC]", "📝 Registering listener to Firebase: prayerRooms/$roomId/webrtc/listeners/$listenerId")
            Log.e("LISTENER_TRACE", "🔴 STEP 1: Writing listener node with status='waiting' to Firebase")
            Log.e("LISTENER_TRACE", "   Path: prayerRooms/$roomId/webrtc/listeners/$listenerId")
            Log.e("LISTENER_TRACE", "   Listener ID: $listenerId")
            
            // The timestamp also marks the session. The broadcaster compares it with the one it
            // last handled and rebuilds its peer when it changes.
            val listenerData = mapOf(
                "status"    to "waiting",
                "timestamp" to System.currentTimeMillis()
            )
            listenerRef.setValue(listenerData)
                .addOnSuccessListener { 
                    Log.d("[WebRTC]", "✓ Listener node written to Firebase")
                    Log.e("LISTENER_TRACE", "🔴 STEP 2: Firebase write SUCCESSFUL - broadcaster should detect it")
                    Log.e("LISTENER_TRACE", "   Listener node should now appear at: prayerRooms/$roomId/webrtc/listeners/$listenerId")
                }
                .addOnFailureListener { e ->
                    Log.e("[WebRTC]", "❌ CRITICAL: Failed to write listener node: ${e.message}")
                    Log.e("LISTENER_TRACE", "🔴 STEP 2: Firebase write FAILED - ${e.message}")
                    Log.e("[WebRTC]", "   Check Firebase write permissions and network connectivity")
                    // A failed registration ends the session, because the broadcaster only learns
                    // of listeners through this node.
                    stopListening()
                }
            
            Log.d("LiveBroadcastManager", "Listener registration initiated for room $roomId with ID: $listenerId")

            // Short delay for the Firebase write to propagate before starting offer watch
            mainHandler.postDelayed({
                // Checked again after the 300 ms delay: a stop, or a switch to another room in the
                // meantime, cancels this start.
                if (isListeningState && listenRoomId == roomId) {
                    Log.d("LiveBroadcastManager", "Starting offer watch for room $roomId")
                    watchForOffer(roomId)
                }
            }, 300)
            
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "Error in startListening: ${e.message}", e)
            isListeningState = false
            emitListenStatus("Error: ${e.message}")
        }
    }

    /**
     * Non-null exactly while an offer watch is attached. watchForOffer uses it as its re-entry
     * guard, and the timeout uses it to tell whether an offer has arrived.
     */
    private var offerWatchListener: ValueEventListener? = null
    /**
     * The pending 10 s timeout of the current watch. Each watchForOffer call replaces it.
     */
    private var offerTimeoutRunnable: Runnable? = null
    /**
     * Number of timeouts so far in this session. It is reset when an offer is handled or a new
     * session starts.
     */
    private var offerRetryCount = 0
    /**
     * Three retries after the first watch, so four watches in all. The give-up messages and
     * OfferStatusCallback print offerMaxRetries + 1.
     */
    internal val offerMaxRetries = 3
    
    /**
     * Watch for broadcaster's SDP offer at:
     * prayerRooms/{roomId}/webrtc/listeners/{listenerId}/offer
     * 
     * Includes 10-second timeout and retry logic.
     */
    internal fun watchForOffer(roomId: String) {
        // One watch at a time, and none once an offer made the peer: a live room's isActive and
        // the 300 ms start both lead here.
        if (offerWatchListener != null || listenerPeerConnection != null) return
        Log.d("[WebRTC]", "⏱️ watchForOffer() - Waiting for broadcaster to send SDP offer (10s timeout)")
        val offerRef = database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/offer")
        val listener = object : ValueEventListener {
            // If the offer node already holds an offer when the watch attaches, it is delivered at
            // once.
            override fun onDataChange(snapshot: DataSnapshot) {
                try {
                    val sdp = snapshot.child("sdp").getValue(String::class.java) ?: return
                    Log.d("[WebRTC]", "✓ OFFER RECEIVED from broadcaster")
                    if (!isValidSdp(sdp)) {
                        Log.e("[WebRTC]", "❌ INVALID offer SDP: ${sdp.take(50)}...")
                        return
                    }
                    // Written for every valid offer, even one ignored just below. Since
                    // offer_received is neither waiting nor reconnecting, the broadcaster stops
                    // treating this listener as a new request.
                    database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/status").setValue("offer_received")
                    if (listenerPeerConnection != null) {
                        Log.d("[WebRTC]", "⏭️ Ignoring offer — already have active connection")
                        return
                    }
                    Log.d("[WebRTC]", "🤝 Processing offer - creating local PeerConnection & answer")
                    // Cancel timeout on successful offer receipt
                    offerTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                    offerRetryCount = 0
                    // handleOffer stores listenerPeerConnection synchronously and returns before
                    // any SDP step finishes. From then on, the guard at the top of watchForOffer
                    // rejects new watches.
                    handleOffer(roomId, sdp)
                    offerRef.removeEventListener(this)
                    offerWatchListener = null
                } catch (e: Exception) {
                    Log.e("[WebRTC]", "❌ Error in watchForOffer.onDataChange: ${e.message}", e)
                }
            }
            // Cancels the pending timeout so no retry follows, and reports the error on the main
            // thread.
            override fun onCancelled(e: DatabaseError) {
                try {
                    Log.e("[WebRTC]", "❌ CRITICAL: watchForOffer listener cancelled: ${e.message}")
                    Log.e("[WebRTC]", "App can no longer receive WebRTC offers - check Firebase connection")
                    // Cancel timeout and notify user of listener failure
                    offerTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                    mainHandler.post {
                        emitListenStatus("❌ Connection error: ${e.message}")
                    }
                } catch (ex: Exception) {
                    Log.e("[WebRTC]", "Error in watchForOffer.onCancelled: ${ex.message}", ex)
                }
            }
        }
        offerWatchListener = listener
        offerRef.addValueEventListener(listener)
        
        // Start 10-second timeout - if no offer arrives, retry with increasing delays
        offerTimeoutRunnable = Runnable {
            try {
                // Acts only if this watch is still attached and the session is unchanged. After an
                // offer was handled or the session stopped, it does nothing.
                if (offerWatchListener != null && isListeningState && listenRoomId == roomId) {
                    // Schedule from the first watch: timeout at 10 s, new watch at 13 s, timeout
                    // at 23 s, watch at 29 s, timeout at 39 s, watch at 49 s, and the fourth
                    // timeout at about 59 s gives up. Each gap also includes a database round
                    // trip.
                    if (offerRetryCount < offerMaxRetries) {
                        // Retry delays: 3s, 6s, 10s
                        offerRetryCount++
                        val delayBeforeRetry = when (offerRetryCount) {
                            1 -> 3000L    // First retry: 3 seconds
                            2 -> 6000L    // Second retry: 6 seconds
                            else -> 10000L // Third retry: 10 seconds
                        }
                        Log.w("[WebRTC]", "⏲️ OFFER TIMEOUT — No offer in 10 seconds")
                        Log.w("[WebRTC]", "🔄 Retry attempt $offerRetryCount/$offerMaxRetries (waiting ${delayBeforeRetry/1000}s before retry)")
                        emitListenStatus("⏱️ Retrying connection (attempt $offerRetryCount/$offerMaxRetries)…")
                        
                        // Remove old listener first, then re-register
                        // This prevents duplicate listeners from accumulating
                        database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/offer")
                            .removeEventListener(offerWatchListener!!)
                        // Nulling the field lets the next watchForOffer call pass its guard.
                        offerWatchListener = null
                        
                        // Re-post our listener so broadcaster knows we're still waiting
                        val listenerRef = database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId")
                        Log.d("[WebRTC]", "📝 Re-registering listener node with fresh timestamp (signals broadcaster)")
                        
                        // A new timestamp with status waiting makes the broadcaster see a
                        // re-registration and rebuild its peer with a fresh offer. The next watch
                        // starts delayBeforeRetry after the write completes, whether or not it
                        // succeeded.
                        listenerRef.updateChildren(mapOf(
                            "status" to "waiting",
                            "timestamp" to System.currentTimeMillis()
                        )).addOnCompleteListener {
                            // After updating, schedule the next offer watch
                            mainHandler.postDelayed({
                                // Checked again after the delay, since stopListening or a new room
                                // may have run in the meantime.
                                if (isListeningState && listenRoomId == roomId) {
                                    Log.d("LiveBroadcastManager", "Retrying offer watch for room $roomId (attempt $offerRetryCount)")
                                    watchForOffer(roomId)
                                }
                            }, delayBeforeRetry)
                        }
                    } else {
                        // Exhausted all retries - give up and guide user
                        Log.e("LiveBroadcastManager", "Broadcaster offer timeout after $offerMaxRetries retries for room $roomId")
                        // Giving up: the watch is detached and the session ends right after the
                        // heartbeat read is issued. The read's result only chooses the final
                        // message.
                        offerRef.removeEventListener(listener)
                        offerWatchListener = null
                        // Check whether the broadcaster is still alive (heartbeat check)
                        database.child("prayerRooms/$roomId/webrtc/broadcasterHeartbeat").get()
                            .addOnSuccessListener { hbSnap ->
                                val lastBcast = hbSnap.getValue(Long::class.java) ?: 0L
                                val age       = System.currentTimeMillis() - lastBcast
                                // Example: a heartbeat 30,000 ms old means the broadcaster is
                                // alive but no offer arrived. One 70,000 ms old, or missing (0),
                                // means it is not responding.
                                if (lastBcast > 0L && age < STALE_BROADCASTER_MS) {
                                    // Broadcaster is alive but WebRTC failed
                                    emitListenStatus(
                                        "⚠️ WebRTC failed — if on emulator, test on a real phone\n" +
                                        "   (broadcaster is active and sending offers)")
                                } else {
                                    // Broadcaster is truly gone
                                    emitListenStatus(
                                        "❌ Broadcaster not responding\n" +
                                        "   Waiting for next broadcast…")
                                }
                            }
                            .addOnFailureListener {
                                // If the heartbeat cannot be read, the message shows the attempt
                                // count instead: 4 with offerMaxRetries at 3.
                                emitListenStatus(
                                    "❌ Broadcaster not responding after ${offerMaxRetries + 1} attempts")
                            }
                        // stopListening emits "Listener stopped" synchronously, so the heartbeat
                        // message, which arrives later, is the last status emitted.
                        stopListening()
                    }
                }
            } catch (e: Exception) {
                Log.e("LiveBroadcastManager", "Error in offerTimeout: ${e.message}", e)
            }
        }
        mainHandler.postDelayed(offerTimeoutRunnable!!, 10_000L)
    }

    /**
     * True from the moment a reconnect is posted until it runs, so ICE failures in between
     * schedule nothing more.
     */
    private var retryScheduled = false
    /**
     * Time of the last scheduled reconnect. It is set to 0 on a successful connection, so the
     * first failure after that is never debounced.
     */
    @Volatile private var lastConnectionAttemptTime = 0L
    /**
     * Minimum gap between two reconnect schedules.
     */
    private val connectionRetryDebounceMs = 3_000L

    /**
     * Builds the listener's single peer, applies the broadcaster's offer, creates and writes an
     * answer, and wires ICE in both directions. Every step after peer creation completes in SDP
     * callbacks, so failures surface only as status messages.
     */
    private fun handleOffer(roomId: String, offerSdp: String) {
        val pc = createPeerConnection(object : PeerConnection.Observer {
            override fun onIceCandidate(candidate: IceCandidate) {
                try {
                    // Post-increment: candidates go to listenerCandidates/0, /1 and so on without
                    // gaps, matching the broadcaster's ChildEventListener. The write is not
                    // awaited.
                    val idx = listenerCandidateIdx++
                    database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/listenerCandidates/$idx").setValue(
                        mapOf("sdp" to candidate.sdp, "sdpMid" to candidate.sdpMid,
                              "sdpMLineIndex" to candidate.sdpMLineIndex)
                    )
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in onIceCandidate: ${e.message}")
                }
            }
            override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {
                try {
                    Log.d("LiveBroadcastManager", "Listener ICE: $state")
                    when (state) {
                        PeerConnection.IceConnectionState.CONNECTED,
                        PeerConnection.IceConnectionState.COMPLETED -> {
                            // Cancel connection timeout
                            connectionTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                            connectionTimeoutRunnable = null
                            
                            Log.d("[WebRTC]", "✅ ICE connection ESTABLISHED")
                            database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/status").setValue("connected")
                            // Posted because ICE callbacks arrive on a WebRTC thread.
                            mainHandler.post { emitListenStatus("🔊 Live audio streaming…") }
                            // Reset connection attempt time on success
                            lastConnectionAttemptTime = 0L
                        }
                        PeerConnection.IceConnectionState.FAILED,
                        PeerConnection.IceConnectionState.DISCONNECTED -> {
                            mainHandler.post { emitListenStatus("⚠️ Connection lost — retrying…") }
                            // Attempt re-connect to broadcaster with debounce (prevent spam)
                            if (!retryScheduled && isListeningState) {
                                val now = System.currentTimeMillis()
                                val timeSinceLastAttempt = now - lastConnectionAttemptTime
                                
                                // Example: a reconnect scheduled at t = 10,000 ms sets the mark. A
                                // failure at 11,500 is only 1,500 ms later and is merely logged.
                                // One at 13,200 may schedule again, since the pending reconnect
                                // already ran at 13,000.
                                if (timeSinceLastAttempt >= connectionRetryDebounceMs) {
                                    lastConnectionAttemptTime = now
                                    retryScheduled = true
                                    // The reconnect runs 3,000 ms later on the main thread. It
                                    // drops the broadcaster-candidate watcher and the old peer
                                    // before re-registering, so candidates meant for the new offer
                                    // never reach the closed peer.
                                    mainHandler.postDelayed({
                                        if (isListeningState) {
                                            retryScheduled = false
                                            // Clean up and wait for new offer
                                            broadcasterCandidateListener?.let { (ref, l) ->
                                                when (l) {
                                                    is ValueEventListener -> ref.removeEventListener(l)
                                                    is com.google.firebase.database.ChildEventListener -> ref.removeEventListener(l)
                                                }
                                            }
                                            broadcasterCandidateListener = null
                                            listenerPeerConnection?.close()
                                            listenerPeerConnection = null
                                            // Both counters restart at 0 for the new peer, whose
                                            // candidate lists the broadcaster's rebuild clears.
                                            listenerCandidateIdx = 0
                                            consumedBroadcasterCandidateCount = 0
                                            
                                            // Re-register as waiting so the broadcaster sends a fresh offer
                                            Log.d("LiveBroadcastManager", "Listener reconnecting to room: $roomId")
                                            // setValue replaces the whole node, so the old offer,
                                            // answer and candidate children go with it. The new
                                            // timestamp is what the broadcaster detects as a
                                            // re-registration.
                                            database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId").setValue(
                                                mapOf("status" to "waiting", "timestamp" to System.currentTimeMillis())
                                            )
                                            // This passes the guard because listenerPeerConnection
                                            // was just nulled and the earlier offer watch detached
                                            // when the first offer was handled.
                                            watchForOffer(roomId)
                                        }
                                    }, 3000)
                                } else {
                                    Log.d("LiveBroadcastManager", "Retry debounced (${timeSinceLastAttempt}ms since last attempt)")
                                }
                            }
                        }
                        else -> {
                            // Other states — let ICE negotiation proceed
                        }
                    }
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in onIceConnectionChange: ${e.message}")
                }
            }
            override fun onAddTrack(receiver: RtpReceiver, streams: Array<out MediaStream>) {
                try {
                    val track = receiver.track()
                    val trackKind = track?.kind() ?: "unknown"
                    Log.d("[WebRTC]", "📻 onAddTrack: $trackKind stream from broadcaster")
                    // Audio tracks are enabled and routed through onRemoteAudioTrackReceived;
                    // tracks of other kinds are only enabled.
                    if (track != null && trackKind == "audio") {
                        onRemoteAudioTrackReceived(track as AudioTrack)
                    } else if (track != null) {
                        track.setEnabled(true)
                        Log.d("[WebRTC]", "✓ Non-audio track enabled: ${track.id()}")
                    }
                } catch (e: Exception) {
                    Log.e("[WebRTC]", "❌ Error in onAddTrack: ${e.message}", e)
                }
            }
            // Stream-based audio callback: enables tracks and routes audio to the speaker
            override fun onAddStream(stream: MediaStream) {
                try {
                    Log.d("[WebRTC]", "🎵 AUDIO STREAM RECEIVED from broadcaster")
                    // Enables every audio track of the stream and re-applies speaker routing on
                    // the main thread. onRemoteAudioTrackReceived applies the same routing when
                    // onAddTrack fires.
                    stream.audioTracks.forEach { audioTrack ->
                        audioTrack.setEnabled(true)
                        Log.d("[WebRTC]", "✓ Enabled audio track from stream: ${audioTrack.id()}")
                    }
                    mainHandler.post {
                        try {
                            Log.d("[WebRTC]", "🔊 Routing audio to speaker...")
                            emitListenStatus("🔊 Receiving audio…")
                            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                            @Suppress("DEPRECATION")
                            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
                            audioManager.isSpeakerphoneOn = true
                            Log.d("[WebRTC]", "✓ Speaker enabled for broadcast audio")
                        } catch (e: Exception) {
                            Log.e("[WebRTC]", "❌ Speaker routing error: ${e.message}", e)
                        }
                    }
                } catch (e: Exception) {
                    Log.e("[WebRTC]", "❌ Error in onAddStream: ${e.message}", e)
                }
            }
            override fun onRemoveStream(s: MediaStream) {}
            override fun onDataChannel(d: DataChannel) {}
            override fun onRenegotiationNeeded() {}
            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(c: Array<out IceCandidate>) {}
            override fun onIceConnectionReceivingChange(r: Boolean) {}
        }) ?: run {
            Log.e("LiveBroadcastManager", "Failed to create peer connection for offer")
            return
        }
        // Set synchronously, before the asynchronous description steps, so watchForOffer's guard
        // sees a peer at once.
        listenerPeerConnection = pc

        // The nested observers keep the required order: remote offer, then answer creation, then
        // local description, then the database write.
        pc.setRemoteDescription(object : SdpObserver {
            override fun onSetSuccess() {
                try {
                    Log.d("LiveBroadcastManager", "✓ Remote description set for listener")
                    // Broadcaster candidates are watched only after the offer is applied, because
                    // addIceCandidate needs a remote description. Candidates written earlier are
                    // still delivered as existing children when the watcher attaches.
                    watchForBroadcasterCandidates(roomId, pc)
                    // Enable any audio track that arrived before the description was set.
                    pc.receivers.firstOrNull()?.track()?.let { track ->
                        if (track.kind() == "audio") {
                            (track as? AudioTrack)?.setEnabled(true)
                            Log.d("LiveBroadcastManager", "✓ Fallback audio track enabled after remote description set")
                        }
                    }
                    pc.createAnswer(object : SdpObserver {
                        override fun onCreateSuccess(answer: SessionDescription) {
                            try {
                                pc.setLocalDescription(object : SdpObserver {
                                    override fun onSetSuccess() {
                                        try {
                                            Log.d("LiveBroadcastManager", "✓ Answer sent to broadcaster")
                                            // The answer is written only after it became the local
                                            // description. The broadcaster's watchForAnswer then
                                            // applies it and detaches.
                                            database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/answer")
                                                .setValue(mapOf("sdp" to answer.description, "type" to answer.type.canonicalForm()))
                                                .addOnFailureListener { e ->
                                                    Log.e("LiveBroadcastManager", "❌ Failed to write answer: ${e.message}")
                                                    mainHandler.post { emitListenStatus("⚠️ Connection failed — reconnecting…") }
                                                }
                                        } catch (e: Exception) {
                                            Log.e("LiveBroadcastManager", "Error in setLocalDescription success: ${e.message}")
                                        }
                                    }
                                    override fun onSetFailure(e: String?) {
                                        Log.e("LiveBroadcastManager", "Failed to set local description: $e")
                                        mainHandler.post { emitListenStatus("⚠️ Setup error — check permissions") }
                                    }
                                    override fun onCreateSuccess(d: SessionDescription?) {}
                                    override fun onCreateFailure(s: String?) {}
                                }, answer)
                            } catch (e: Exception) {
                                Log.e("LiveBroadcastManager", "Error in createAnswer.onCreateSuccess: ${e.message}")
                            }
                        }
                        override fun onCreateFailure(e: String?) {
                            Log.e("LiveBroadcastManager", "Failed to create answer: $e")
                            mainHandler.post { emitListenStatus("⚠️ Connection failed — reconnecting…") }
                        }
                        override fun onSetSuccess() {}
                        override fun onSetFailure(e: String?) {}
                    }, MediaConstraints())
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in setRemoteDescription success: ${e.message}")
                    mainHandler.post { emitListenStatus("⚠️ Setup error — check permissions") }
                }
            }
            override fun onSetFailure(e: String?) {
                Log.e("LiveBroadcastManager", "Failed to set remote description: $e")
                mainHandler.post { emitListenStatus("⚠️ Setup error — check permissions") }
            }
            override fun onCreateSuccess(d: SessionDescription?) {}
            override fun onCreateFailure(e: String?) {}
        }, SessionDescription(SessionDescription.Type.OFFER, offerSdp))
    }

    // Broadcaster candidate listener, kept so it can be cancelled on stopListening/cleanup
    private var broadcasterCandidateListener: Pair<DatabaseReference, Any>? = null

    /**
     * Records the watcher in broadcasterCandidateListener, so stopListening and the ICE reconnect
     * path can detach it.
     */
    internal fun watchForBroadcasterCandidates(roomId: String, pc: PeerConnection) {
        val ref = database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/broadcasterCandidates")
        Log.d("[WebRTC]", "👁️ Watching for broadcaster ICE candidates at: prayerRooms/$roomId/webrtc/listeners/$listenerId/broadcasterCandidates")

        val listener = object : ChildEventListener {
            override fun onChildAdded(snapshot: DataSnapshot, previousChildName: String?) {
                try {
                    val sdp = snapshot.child("sdp").getValue(String::class.java) ?: return
                    val sdpMid = snapshot.child("sdpMid").getValue(String::class.java) ?: return
                    // No defaults here: a candidate missing any of the three fields is skipped.
                    val idx = snapshot.child("sdpMLineIndex").getValue(Int::class.java) ?: return
                    Log.d("[WebRTC]", "🌐 Received broadcaster ICE candidate: $sdpMid[$idx] sdp=${sdp.take(50)}...")
                    pc.addIceCandidate(IceCandidate(sdpMid, idx, sdp))
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error in broadcasterCandidate.onChildAdded: ${e.message}")
                }
            }
            override fun onChildChanged(s: DataSnapshot, p: String?) {}
            override fun onChildRemoved(s: DataSnapshot) {}
            override fun onChildMoved(s: DataSnapshot, p: String?) {}
            override fun onCancelled(e: DatabaseError) {
                try { Log.e("LiveBroadcastManager", "❌ watchForBroadcasterCandidates cancelled: ${e.message}") }
                catch (ex: Exception) { Log.e("LiveBroadcastManager", "Error in watchForBroadcasterCandidates.onCancelled: ${ex.message}", ex) }
            }
        }
        broadcasterCandidateListener = ref to listener
        ref.addChildEventListener(listener)
    }

    /**
     * Acts only while a session is active, so a second call, or startListening's call when idle,
     * does nothing.
     */
    fun stopListening() {
        if (isListeningState) {
            Log.d("LiveBroadcastManager", "Stopping listener for room: $listenRoomId")
            // Cleared before teardown, so delayed runnables and ICE callbacks that fire meanwhile
            // see the session as over.
            isListeningState = false
            retryScheduled = false
            broadcastConfirmedActive = false

            try {
                // Cancel pending timeouts
                offerTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                connectionTimeoutRunnable?.let { mainHandler.removeCallbacks(it) }
                offerTimeoutRunnable = null
                connectionTimeoutRunnable = null

                // Remove offer watch listener
                offerWatchListener?.let { l ->
                    try {
                        // Paths are rebuilt from listenRoomId, which is cleared only at the end of
                        // this method.
                        database.child("prayerRooms/$listenRoomId/webrtc/listeners/$listenerId/offer")
                            .removeEventListener(l)
                    } catch (e: Exception) {
                        Log.e("LiveBroadcastManager", "Error removing offer listener: ${e.message}")
                    }
                }

                // Remove broadcast active listener
                broadcastActiveListener?.let { l ->
                    try {
                        database.child("prayerRooms/$listenRoomId/webrtc/isActive")
                            .removeEventListener(l)
                    } catch (e: Exception) {
                        Log.e("LiveBroadcastManager", "Error removing broadcast listener: ${e.message}")
                    }
                }

                // Delete this listener's node so a future broadcast never sees a stale entry
                try {
                    database.child("prayerRooms/$listenRoomId/webrtc/listeners/$listenerId").removeValue()
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Error removing listener node: ${e.message}")
                }

                // Remove broadcaster candidate listener
                broadcasterCandidateListener?.let { (ref, l) ->
                    try {
                        when (l) {
                            is ValueEventListener -> ref.removeEventListener(l)
                            is com.google.firebase.database.ChildEventListener -> ref.removeEventListener(l)
                        }
                    } catch (e: Exception) {
                        Log.e("LiveBroadcastManager", "Error removing candidate listener: ${e.message}")
                    }
                }

                // Close peer connection
                listenerPeerConnection?.close()
                listenerPeerConnection = null

                // Reset audio configuration (restore speaker state and mode)
                try {
                    val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
                    // Restores normal routing. If this device is also broadcasting, its broadcast
                    // audio settings are reset as well.
                    audioManager.isSpeakerphoneOn = false
                    @Suppress("DEPRECATION")
                    audioManager.mode = AudioManager.MODE_NORMAL
                } catch (e: Exception) {
                    Log.e("LiveBroadcastManager", "Audio reset error: ${e.message}")
                }
            } catch (e: Exception) {
                Log.e("LiveBroadcastManager", "Error in stopListening: ${e.message}", e)
            }

            // Clear state
            broadcastActiveListener = null
            // Fields are cleared after the try, so they are reset even when a removal above threw.
            offerWatchListener = null
            broadcasterCandidateListener = null
            listenerCandidateIdx = 0
            consumedBroadcasterCandidateCount = 0
            listenRoomId = ""
            listenRoomName = ""

            // Emitted once per real stop. startListening's own call emits it only when switching
            // away from an active session.
            emitListenStatus("Listener stopped")
        }
    }

    // ======================== DIAGNOSTIC HELPERS ========================
    
    /**
     * Check if autoplay setting is enabled from SettingsFragment.
     */
    private fun checkAutoplayEnabled(): Boolean {
        val isEnabled = com.example.toa.SettingsFragment.isAutoplayEnabled(context)
        Log.d("LiveBroadcastManager", "  ✓ Autoplay check: enabled=$isEnabled")
        return isEnabled
    }

    /**
     * Decide whether to auto-connect to broadcast.
     * 
     * Criteria:
     * 1. Autoplay enabled (from SettingsFragment)
     * 2. Not already listening to this room
     * 3. Device in allowed geofence
     */
    private fun shouldAutoConnect(roomId: String, isGeoValid: Boolean): Boolean {
        // All three must hold. Example: autoplay on and location valid, but already listening to
        // roomId, gives false.
        val autoplayEnabled = checkAutoplayEnabled()
        val notAlreadyListening = !(isListeningState && listenRoomId == roomId)
        
        val shouldConnect = autoplayEnabled && notAlreadyListening && isGeoValid
        
        Log.d("LiveBroadcastManager", "shouldAutoConnect($roomId, geo=$isGeoValid):")
        Log.d("LiveBroadcastManager", "  - autoplay=$autoplayEnabled")
        Log.d("LiveBroadcastManager", "  - not_already_listening=$notAlreadyListening")
        Log.d("LiveBroadcastManager", "  - geoValid=$isGeoValid")
        Log.d("LiveBroadcastManager", "  → decision: canConnect=$shouldConnect")
        
        return shouldConnect
    }

    /**
     * Verify listener is registered in Firebase at path:
     * prayerRooms/{roomId}/webrtc/listeners/{listenerId}
     * 
     * The lookup is asynchronous; the returned value reflects the state at return time.
     */
    private fun verifyListenerRegistered(roomId: String, listenerId: String): Boolean {
        var isRegistered = false
        
        // Reads the node once. exists() is true when the node holds any child, such as status.
        database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId")
            .get()
            .addOnSuccessListener { snapshot ->
                isRegistered = snapshot.exists()
                Log.d("LiveBroadcastManager", "  ✅ Listener registration check:")
                Log.d("LiveBroadcastManager", "     Path: prayerRooms/$roomId/webrtc/listeners/$listenerId")
                Log.d("LiveBroadcastManager", "     Exists: $isRegistered")
            }
            .addOnFailureListener { e ->
                Log.e("LiveBroadcastManager", "  ✗ Failed to verify listener registration: ${e.message}")
                isRegistered = false
            }
        
        return isRegistered
    }

    /**
     * Handle remote audio track received (called by onAddTrack).
     * 
     * Steps:
     * 1. Verify track is non-null
     * 2. Enable audio track
     * 3. Route audio to speaker
     * 4. Notify UI of active audio stream
     */
    private fun onRemoteAudioTrackReceived(track: AudioTrack?) {
        if (track == null) {
            Log.e("LiveBroadcastManager", "  ✗ Received null audio track!")
            return
        }

        try {
            // Routing runs on the calling thread, while the status message is posted to the main
            // thread.
            track.setEnabled(true)
            Log.d("LiveBroadcastManager", "  ✓ Remote audio track enabled: ${track.id()}")

            // Ensure audio routing is active
            ensureAudioDeviceRouting()

            // Notify UI: audio is flowing
            mainHandler.post {
                emitListenStatus("🔊 Audio flowing...")
                Log.d("LiveBroadcastManager", "  ✓ Audio UI updated")
            }

        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "  ✗ Error handling audio track: ${e.message}", e)
        }
    }

    /**
     * Routes audio to the loudspeaker (MODE_IN_COMMUNICATION).
     */
    private fun ensureAudioDeviceRouting(): Boolean {
        // Returns false instead of throwing when the audio service call fails.
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            
            @Suppress("DEPRECATION")
            audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
            audioManager.isSpeakerphoneOn = true
            
            Log.d("LiveBroadcastManager", "  ✓ Audio routed to speaker (MODE_IN_COMMUNICATION + speaker=true)")
            true
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "  ✗ Failed to route audio: ${e.message}", e)
            false
        }
    }

    /**
     * Check whether the listener's answer exists at:
     * prayerRooms/{roomId}/webrtc/listeners/{listenerId}/answer
     * 
     * The lookup is asynchronous; the returned value reflects the state at return time.
     */
    private fun validateAnswerSent(roomId: String, listenerId: String): Boolean {
        var answerExists = false
        
        database.child("prayerRooms/$roomId/webrtc/listeners/$listenerId/answer")
            .get()
            .addOnSuccessListener { snapshot ->
                answerExists = snapshot.exists()
                Log.d("LiveBroadcastManager", "  ✅ Answer validation:")
                Log.d("LiveBroadcastManager", "     Path: prayerRooms/$roomId/webrtc/listeners/$listenerId/answer")
                Log.d("LiveBroadcastManager", "     Exists: $answerExists")
                
                if (answerExists) {
                    val sdp = snapshot.child("sdp").getValue(String::class.java)
                    val type = snapshot.child("type").getValue(String::class.java)
                    Log.d("LiveBroadcastManager", "     SDP valid: ${sdp != null && sdp.isNotEmpty()}")
                    Log.d("LiveBroadcastManager", "     Type: $type")
                }
            }
            .addOnFailureListener { e ->
                Log.e("LiveBroadcastManager", "  ✗ Failed to validate answer: ${e.message}")
            }
        
        return answerExists
    }

    /**
     * Logs the listener connection state: signaling state, ICE state, peer connection state.
     */
    private fun logConnectionState(state: String, roomId: String) {
        Log.d("LiveBroadcastManager", "═══ CONNECTION STATE ═══")
        Log.d("LiveBroadcastManager", "Room: $roomId")
        Log.d("LiveBroadcastManager", "State: $state")
        Log.d("LiveBroadcastManager", "IsListening: $isListeningState")
        Log.d("LiveBroadcastManager", "PeerConnection: ${if (listenerPeerConnection != null) "exists" else "null"}")
        
        if (listenerPeerConnection != null) {
            Log.d("LiveBroadcastManager", "  ICE state: ${listenerPeerConnection?.iceConnectionState()}")
            Log.d("LiveBroadcastManager", "  Connection state: ${listenerPeerConnection?.connectionState()}")
            Log.d("LiveBroadcastManager", "  Signaling state: ${listenerPeerConnection?.signalingState()}")
        }
        
        Log.d("LiveBroadcastManager", "Autoplay: ${checkAutoplayEnabled()}")
        Log.d("LiveBroadcastManager", "═══════════════════════")
    }

    /**
     * Logs the broadcaster's view of all listener nodes in the room.
     */
    private fun debugBroadcasterView(roomId: String) {
        val ref = Firebase.database.reference
        
        ref.child("prayerRooms/$roomId/webrtc/listeners")
            .get()
            .addOnSuccessListener { snapshot ->
                Log.d("LiveBroadcastManager", "═══ BROADCASTER VIEW ═══")
                Log.d("LiveBroadcastManager", "Total listeners: ${snapshot.childrenCount}")
                
                snapshot.children.forEach { listenerSnap ->
                    val lid = listenerSnap.key
                    // answer/sdp and offer/sdp are nested paths read from the one snapshot, with
                    // no further queries.
                    val sdp = listenerSnap.child("answer/sdp").getValue(String::class.java)
                    val status = listenerSnap.child("status").getValue(String::class.java)
                    val hasOffer = listenerSnap.child("offer/sdp").exists()
                    
                    Log.d("LiveBroadcastManager", "  Listener: $lid")
                    Log.d("LiveBroadcastManager", "    Offer present: $hasOffer")
                    Log.d("LiveBroadcastManager", "    Answer received: ${sdp != null && sdp.isNotEmpty()}")
                    Log.d("LiveBroadcastManager", "    Status: $status")
                }

                Log.d("LiveBroadcastManager", "══════════════════════")
            }
            .addOnFailureListener { e ->
                Log.e("LiveBroadcastManager", "Failed to get broadcaster view: ${e.message}")
            }
    }

    /**
     * DIAG 1: Test if audio track is valid and enabled
     */
    fun testAudioTrackValid(track: AudioTrack?): Boolean {
        if (track == null) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 1: Audio track is NULL!")
            return false
        }
        
        return try {
            val trackId = track.id()
            val trackKind = track.kind()
            val trackEnabled = track.enabled()
            // Valid requires both kind audio and enabled, so a disabled audio track reports false.
            val isValid = trackKind == "audio" && trackEnabled
            
            Log.d("LiveBroadcastManager", "  ✓ DIAG 1: Track valid - id=$trackId, kind=$trackKind, enabled=$trackEnabled → $isValid")
            isValid
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 1: Error checking track: ${e.message}")
            false
        }
    }

    /**
     * DIAG 2: Verify speaker is enabled
     * 
     * Checks:
     * - AudioManager mode is MODE_IN_COMMUNICATION
     * - Speaker is on
     */
    fun verifySpeakerEnabled(): Boolean {
        return try {
            val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            val mode = audioManager.mode
            val speaker = audioManager.isSpeakerphoneOn
            
            // Correct means communication mode with speakerphone on. A speaker-on device in
            // MODE_NORMAL reports false.
            val isCorrect = (mode == AudioManager.MODE_IN_COMMUNICATION && speaker)
            Log.d("LiveBroadcastManager", "  ✓ DIAG 2: Speaker - mode=${if (mode == AudioManager.MODE_IN_COMMUNICATION) "IN_COMMUNICATION" else "OTHER"}, speaker=$speaker → correct=$isCorrect")
            isCorrect
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 2: Failed to check speaker: ${e.message}")
            false
        }
    }

    /**
     * DIAG 3: Validate ICE connection state
     * 
     * Reports current ICE state. Should be CONNECTED or COMPLETED for audio.
     */
    fun validateICEConnection(roomId: String): String {
        if (listenerPeerConnection == null) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 3: PeerConnection is NULL")
            return "NO_PC"
        }

        return try {
            // Returns the ICE state's enum name, e.g. CONNECTED, or NO_PC or ERROR.
            // runFullAudioDiagnostics compares the result as a string.
            val iceState = listenerPeerConnection?.iceConnectionState()?.toString() ?: "?"
            val connState = listenerPeerConnection?.connectionState()?.toString() ?: "?"
            val signalState = listenerPeerConnection?.signalingState()?.toString() ?: "?"
            
            Log.d("LiveBroadcastManager", "  ✓ DIAG 3: ICE States - ice=$iceState, connection=$connState, signaling=$signalState")
            iceState
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 3: Failed to get ICE state: ${e.message}")
            "ERROR"
        }
    }

    /**
     * DIAG 4: Trace answer creation
     * 
     * Logs what answer SDP is being sent to broadcaster
     */
    fun traceAnswerCreation(roomId: String, listenerId: String, answerSdp: String) {
        Log.d("LiveBroadcastManager", "  🔍 DIAG 4: Tracing answer creation...")
        
        if (answerSdp.isEmpty()) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 4: Answer SDP is EMPTY!")
            return
        }
        
        // Check if valid SDP
        val isValidSdp = answerSdp.contains("v=0")
        // Only v=0 is checked here, a looser test than isValidSdp. Nothing is written; the next
        // log only names the path.
        if (!isValidSdp) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 4: Answer SDP invalid (no v=0): ${answerSdp.take(50)}")
            return
        }
        
        Log.d("LiveBroadcastManager", "  ✓ DIAG 4: Answer SDP valid - size=${answerSdp.length}, contains m= ${answerSdp.contains("m=")}")
        Log.d("LiveBroadcastManager", "  📝 DIAG 4: Writing to Firebase: prayerRooms/$roomId/webrtc/listeners/$listenerId/answer")
    }

    /**
     * DIAG 5: Verify answer reached Firebase
     * 
     * Checks if the listener's answer was written to the expected path
     */
    fun verifyAnswerInFirebase(roomId: String, listenerId: String): Boolean {
        var found = false
        val path = "prayerRooms/$roomId/webrtc/listeners/$listenerId/answer"
        
        database.child(path).get()
            .addOnSuccessListener { snapshot ->
                found = snapshot.exists()
                Log.d("LiveBroadcastManager", "  ✓ DIAG 5: Answer verification - path=$path, exists=$found")
                if (found) {
                    val sdp = snapshot.child("sdp").getValue(String::class.java)
                    val type = snapshot.child("type").getValue(String::class.java)
                    Log.d("LiveBroadcastManager", "     SDP present: ${sdp != null && sdp.isNotEmpty()}")
                    Log.d("LiveBroadcastManager", "     Type: $type")
                }
            }
            .addOnFailureListener { e ->
                Log.e("LiveBroadcastManager", "  ✗ DIAG 5: Firebase query failed: ${e.message}")
            }
        
        return found
    }

    /**
     * DIAG 6: Check broadcaster receives answer
     * 
     * Log what broadcaster would see after fetching listener record
     */
    fun checkBroadcasterReceivesAnswer(roomId: String, listenerId: String) {
        val path = "prayerRooms/$roomId/webrtc/listeners/$listenerId"
        
        Log.d("LiveBroadcastManager", "  🔍 DIAG 6: Checking broadcaster view of listener $listenerId...")
        
        database.child(path).get()
            .addOnSuccessListener { snapshot ->
                if (!snapshot.exists()) {
                    Log.e("LiveBroadcastManager", "  ✗ DIAG 6: Listener record DOES NOT EXIST at $path")
                    return@addOnSuccessListener
                }
                
                // hasAnswer can be true while answerSdp is null, for an answer node without an sdp
                // child; that case takes the warning branch.
                val hasAnswer = snapshot.child("answer").exists()
                val answerSdp = snapshot.child("answer/sdp").getValue(String::class.java)
                val status = snapshot.child("status").getValue(String::class.java)
                
                Log.d("LiveBroadcastManager", "  ✓ DIAG 6: Broadcaster view - hasAnswer=$hasAnswer, status=$status")
                if (hasAnswer && answerSdp != null) {
                    Log.d("LiveBroadcastManager", "     Answer SDP size: ${answerSdp.length}")
                } else {
                    Log.w("LiveBroadcastManager", "  ⚠️  DIAG 6: Answer not found in broadcaster view!")
                }
            }
            .addOnFailureListener { e ->
                Log.e("LiveBroadcastManager", "  ✗ DIAG 6: Failed to check broadcaster view: ${e.message}")
            }
    }

    /**
     * DIAG 7: Trace an onAddTrack callback
     * 
     * Logs the receiver's track and stream details.
     */
    fun traceOnAddTrackFiring(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?, roomId: String) {
        Log.d("LiveBroadcastManager", "  🎵 DIAG 7: onAddTrack FIRED!")
        
        if (receiver == null) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 7: RtpReceiver is NULL!")
            return
        }
        
        try {
            val track = receiver.track()
            val trackId = track?.id() ?: "null"
            val trackKind = track?.kind() ?: "null"
            val streamCount = mediaStreams?.size ?: 0
            
            Log.d("LiveBroadcastManager", "  ✓ DIAG 7: Receiver valid - track=$trackId, kind=$trackKind, streams=$streamCount")
            
            if (track != null && trackKind == "audio") {
                Log.d("LiveBroadcastManager", "  ✅ DIAG 7: AUDIO track received (THIS IS CRITICAL PATH!)")
                Log.d("LiveBroadcastManager", "     Track enabled=${track.enabled()}, will call onRemoteAudioTrackReceived")
            } else {
                Log.e("LiveBroadcastManager", "  ⚠️ DIAG 7: Track is not audio or null!")
            }
        } catch (e: Exception) {
            Log.e("LiveBroadcastManager", "  ✗ DIAG 7: Error in onAddTrack trace: ${e.message}", e)
        }
    }

    /**
     * Runs the listener-side audio diagnostics and logs the results.
     */
    fun runFullAudioDiagnostics(roomId: String) {
        Log.d("LiveBroadcastManager", "\n╔══════════════════════════════════════════════════════════╗")
        Log.d("LiveBroadcastManager", "║          RUNNING FULL AUDIO DIAGNOSTICS                   ║")
        Log.d("LiveBroadcastManager", "╚══════════════════════════════════════════════════════════╝")
        Log.d("LiveBroadcastManager", "Room: $roomId")
        Log.d("LiveBroadcastManager", "Listener: $listenerId")
        Log.d("LiveBroadcastManager", "IsListening: $isListeningState")
        Log.d("LiveBroadcastManager", "ListenRoomId: $listenRoomId")
        
        // DIAG 1
        val remotePc = listenerPeerConnection
        // DIAG 1 is skipped when no peer exists. Only the first receiver's track is tested, and it
        // is cast to AudioTrack or null.
        if (remotePc != null) {
            val receivers = remotePc.receivers ?: emptyList()
            if (receivers.isNotEmpty()) {
                val track = receivers.firstOrNull()?.track() as? AudioTrack
                testAudioTrackValid(track)
            } else {
                Log.e("LiveBroadcastManager", "  ✗ DIAG 1: No RtpReceivers found!")
            }
        }
        
        // DIAG 2
        verifySpeakerEnabled()
        
        // DIAG 3
        val iceState = validateICEConnection(roomId)
        // Only the exact string CONNECTED passes, so COMPLETED, NO_PC and ERROR all log the
        // warning.
        if (iceState != "CONNECTED") {
            Log.w("LiveBroadcastManager", "  ⚠️  WARNING: ICE not in CONNECTED state, audio may not flow!")
        }
        
        // DIAG 5: Check if answer is in Firebase
        Log.d("LiveBroadcastManager", "  📡 Checking Firebase paths...")
        verifyAnswerInFirebase(roomId, listenerId)
        
        // DIAG 6: Check what broadcaster sees
        checkBroadcasterReceivesAnswer(roomId, listenerId)
        
        Log.d("LiveBroadcastManager", "\n╔══════════════════════════════════════════════════════════╗")
        Log.d("LiveBroadcastManager", "║                   DIAGNOSTICS COMPLETE                     ║")
        Log.d("LiveBroadcastManager", "╚══════════════════════════════════════════════════════════╝\n")
    }

   
    // ======================== LIFECYCLE ========================

    fun isCurrentlyBroadcasting() = isBroadcasting
    /**
     * Ends the broadcast before the listen session. Each call does nothing for a role that is not
     * active.
     */
    fun destroy() {
        stopBroadcast()
        stopListening()
    }
}
