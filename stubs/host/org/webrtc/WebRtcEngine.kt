// Host stand-in for WebRTC's native engine (jingle_peerconnection_so). The served
// io.getstream:stream-webrtc-android AAR ships that library for Android only, so on the JVM
// PeerConnectionFactory.initialize throws UnsatisfiedLinkError. These Robolectric shadows,
// registered in src/test/resources/robolectric.properties, take the native calls the app makes:
// two peer connections in one process trade offer, answer and ICE candidates, reach CONNECTED
// once both descriptions are set, and the side that receives audio gets a remote audio track.
// No media flows. Callbacks are posted to the main looper, apart from the call, as the native
// signalling thread delivers them on a phone.
package org.webrtc

import android.os.Handler
import android.os.Looper
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

// Stands in for the native pointers; a track refuses 0
private val handles = AtomicLong(1)
private fun handle() = handles.getAndIncrement()

private fun post(block: () -> Unit) { Handler(Looper.getMainLooper()).post(block) }

private fun audioTrack(id: String) =
    AudioTrack(handle()).also { Shadow.extract<ShadowMediaStreamTrack>(it).trackId = id }

@Implements(PeerConnectionFactory::class)
class ShadowPeerConnectionFactory {
    private var disposed = false

    @Implementation
    fun __constructor__(nativeFactory: Long) {}

    /**
     * The configuration is ignored here, so ICE servers and other connection settings have no
     * effect, unlike WebRTC, where they shape each connection the factory creates.
     */
    @Implementation
    fun createPeerConnection(config: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer): PeerConnection {
        check(!disposed) { "PeerConnectionFactory has been disposed." }
        return PeerConnection(handle()).also { Shadow.extract<ShadowPeerConnection>(it).events = observer }
    }

    /**
     * The constraints are ignored in this stub, whereas WebRTC applies them to the audio source it
     * builds.
     */
    @Implementation
    fun createAudioSource(constraints: MediaConstraints): AudioSource {
        check(!disposed) { "PeerConnectionFactory has been disposed." }
        return AudioSource(handle())
    }

    @Implementation
    fun createAudioTrack(id: String, source: AudioSource): AudioTrack {
        check(!disposed) { "PeerConnectionFactory has been disposed." }
        return audioTrack(id)
    }

    @Implementation
    fun dispose() { disposed = true }

    companion object {
        @Volatile internal var initialized = false

        /**
         * Only records the call so the builder's check passes; WebRTC here loads its native
         * library and applies the initialization options, which this stub skips.
         */
        @JvmStatic
        @Implementation
        fun initialize(options: PeerConnectionFactory.InitializationOptions) { initialized = true }
    }
}

@Implements(PeerConnectionFactory.Builder::class)
class ShadowPeerConnectionFactoryBuilder {
    @Implementation
    fun createPeerConnectionFactory(): PeerConnectionFactory {
        check(ShadowPeerConnectionFactory.initialized) { "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory." }
        return PeerConnectionFactory(handle())
    }
}

@Implements(PeerConnection::class)
class ShadowPeerConnection {
    // Dropped on close(): no event follows it
    internal var events: PeerConnection.Observer? = null
    @Volatile private var signaling = PeerConnection.SignalingState.STABLE
    @Volatile private var ice = PeerConnection.IceConnectionState.NEW
    @Volatile private var connection = PeerConnection.PeerConnectionState.NEW
    @Volatile private var local: SessionDescription? = null
    @Volatile private var remote: SessionDescription? = null
    private val senders = CopyOnWriteArrayList<RtpSender>()
    private val receivers = CopyOnWriteArrayList<RtpReceiver>()
    private val sessionId = Random.nextLong(1, Long.MAX_VALUE)
    private val ufrag = UUID.randomUUID().toString().take(4)
    private val pwd = UUID.randomUUID().toString().replace("-", "").take(24)
    private val fingerprint = (1..32).joinToString(":") { "%02X".format(Random.nextInt(256)) }

    /**
     * The constraints are ignored: an offer always asks to receive audio, while WebRTC reads offer
     * options such as whether to receive audio from them.
     */
    @Implementation
    fun createOffer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (events == null) observer.onCreateFailure("PeerConnection is closed.")
        else observer.onCreateSuccess(describe(SessionDescription.Type.OFFER))
    }

    @Implementation
    fun createAnswer(observer: SdpObserver, constraints: MediaConstraints) = post {
        if (signaling != PeerConnection.SignalingState.HAVE_REMOTE_OFFER) observer.onCreateFailure("CreateAnswer called in state $signaling.")
        else observer.onCreateSuccess(describe(SessionDescription.Type.ANSWER))
    }

    @Implementation
    fun setLocalDescription(observer: SdpObserver, sdp: SessionDescription) = setDescription(observer, sdp, false)

    @Implementation
    fun setRemoteDescription(observer: SdpObserver, sdp: SessionDescription) = setDescription(observer, sdp, true)

    @Implementation
    fun getLocalDescription() = local

    @Implementation
    fun getRemoteDescription() = remote

    // A candidate needs a remote description that holds its media section
    @Implementation
    fun addIceCandidate(candidate: IceCandidate): Boolean =
        events != null && remote?.description?.contains("a=mid:${candidate.sdpMid}\r\n") == true

    @Implementation
    fun addTrack(track: MediaStreamTrack, streamIds: List<String>): RtpSender = RtpSender(handle()).also {
        Shadow.extract<ShadowRtpSender>(it).apply { mediaTrack = track; streams = streamIds }
        senders += it
    }

    @Implementation
    fun getSenders(): List<RtpSender> = senders.toList()

    @Implementation
    fun getReceivers(): List<RtpReceiver> = receivers.toList()

    @Implementation
    fun signalingState() = signaling

    @Implementation
    fun iceConnectionState() = ice

    @Implementation
    fun connectionState() = connection

    // On a phone close() reports the closed states to the observer before it returns
    @Implementation
    fun close() {
        val observer = events ?: return
        events = null
        signaling = PeerConnection.SignalingState.CLOSED
        ice = PeerConnection.IceConnectionState.CLOSED
        connection = PeerConnection.PeerConnectionState.CLOSED
        observer.onSignalingChange(signaling)
        observer.onIceConnectionChange(ice)
        observer.onConnectionChange(connection)
    }

    // One audio section: this side sends when it has a track, and receives in an offer or
    // when the offer it answers sends
    private fun describe(type: SessionDescription.Type): SessionDescription {
        val sender = senders.firstOrNull()?.let { Shadow.extract<ShadowRtpSender>(it) }
        val offer = type == SessionDescription.Type.OFFER
        val receiving = offer || sends(remote)
        val direction = when {
            sender != null && receiving -> "sendrecv"
            sender != null -> "sendonly"
            receiving -> "recvonly"
            else -> "inactive"
        }
        val lines = mutableListOf("v=0", "o=- $sessionId 2 IN IP4 127.0.0.1", "s=-", "t=0 0")
        if (if (offer) sender != null else remote?.description?.contains("m=audio") == true) {
            lines += listOfNotNull(
                "a=group:BUNDLE 0", "m=audio 9 UDP/TLS/RTP/SAVPF 111", "c=IN IP4 0.0.0.0",
                "a=ice-ufrag:$ufrag", "a=ice-pwd:$pwd", "a=fingerprint:sha-256 $fingerprint",
                "a=setup:" + if (offer) "actpass" else "active", "a=mid:0", "a=$direction",
                sender?.let { "a=msid:${it.streams.firstOrNull() ?: "-"} ${it.mediaTrack?.id()}" },
                "a=rtcp-mux", "a=rtpmap:111 opus/48000/2", "a=fmtp:111 minptime=10;useinbandfec=1"
            )
        }
        return SessionDescription(type, lines.joinToString("\r\n", postfix = "\r\n"))
    }

    private fun sends(sdp: SessionDescription?) =
        sdp != null && Regex("a=(sendrecv|sendonly)\r\n").containsMatchIn(sdp.description)

    // Offer then answer, each applied once on either side, as the signalling states allow
    private fun setDescription(observer: SdpObserver, sdp: SessionDescription, isRemote: Boolean) = post {
        val next = when {
            events == null || !sdp.description.startsWith("v=0") -> null
            sdp.type == SessionDescription.Type.OFFER && signaling == PeerConnection.SignalingState.STABLE ->
                if (isRemote) PeerConnection.SignalingState.HAVE_REMOTE_OFFER else PeerConnection.SignalingState.HAVE_LOCAL_OFFER
            sdp.type == SessionDescription.Type.ANSWER && signaling == (if (isRemote) PeerConnection.SignalingState.HAVE_LOCAL_OFFER
                else PeerConnection.SignalingState.HAVE_REMOTE_OFFER) -> PeerConnection.SignalingState.STABLE
            else -> null
        }
        if (next == null) {
            observer.onSetFailure("Failed to set ${if (isRemote) "remote" else "local"} ${sdp.type.canonicalForm()} sdp in state $signaling.")
            return@post
        }
        if (isRemote) remote = sdp else local = sdp
        if (isRemote && sends(sdp) && receivers.isEmpty()) receive(sdp)
        signaling = next
        events?.onSignalingChange(next)
        observer.onSetSuccess()
        if (!isRemote && sdp.description.contains("m=audio")) post { gather() }
        if (local != null && remote != null && ice == PeerConnection.IceConnectionState.NEW) {
            change(PeerConnection.IceConnectionState.CHECKING, PeerConnection.PeerConnectionState.CONNECTING)
            // Both ends live in this process, so the checks succeed
            post { change(PeerConnection.IceConnectionState.CONNECTED, PeerConnection.PeerConnectionState.CONNECTED) }
        }
    }

    // The track that the remote side sends, under the id its msid line names
    private fun receive(sdp: SessionDescription) {
        val msid = Regex("a=msid:(\\S+) (\\S+)").find(sdp.description)?.groupValues
        val track = audioTrack(msid?.get(2) ?: UUID.randomUUID().toString())
        val receiver = RtpReceiver(handle()).also { Shadow.extract<ShadowRtpReceiver>(it).mediaTrack = track }
        receivers += receiver
        events?.onAddTrack(receiver, arrayOf(MediaStream(handle()).also { it.audioTracks += track }))
    }

    /**
     * Emits one loopback host candidate on a random port and nothing more, where WebRTC gathers
     * candidates from each network interface and any configured STUN or TURN server.
     */
    private fun gather() {
        val observer = events ?: return
        observer.onIceGatheringChange(PeerConnection.IceGatheringState.GATHERING)
        observer.onIceCandidate(IceCandidate("0", 0,
            "candidate:1 1 udp 2122260223 127.0.0.1 ${Random.nextInt(49152, 65536)} typ host generation 0 ufrag $ufrag"))
        observer.onIceGatheringChange(PeerConnection.IceGatheringState.COMPLETE)
    }

    private fun change(state: PeerConnection.IceConnectionState, overall: PeerConnection.PeerConnectionState) {
        val observer = events ?: return
        ice = state
        connection = overall
        observer.onIceConnectionChange(state)
        observer.onConnectionChange(overall)
    }
}

@Implements(MediaStreamTrack::class)
open class ShadowMediaStreamTrack {
    internal var trackId = ""
    private var enabled = true
    private var disposed = false

    @Implementation
    fun id() = trackId

    // Only audio tracks are made here
    @Implementation
    fun kind() = MediaStreamTrack.AUDIO_TRACK_KIND

    @Implementation
    fun enabled() = enabled

    @Implementation
    fun setEnabled(enable: Boolean): Boolean {
        enabled = enable
        return true
    }

    @Implementation
    fun dispose() {
        check(!disposed) { "MediaStreamTrack has been disposed." }
        disposed = true
    }
}

@Implements(AudioTrack::class)
class ShadowAudioTrack : ShadowMediaStreamTrack() {
    // No samples flow, so there is nothing to scale
    @Implementation
    fun setVolume(volume: Double) {}
}

@Implements(MediaSource::class)
class ShadowMediaSource {
    private var disposed = false

    @Implementation
    fun dispose() {
        check(!disposed) { "MediaSource has been disposed." }
        disposed = true
    }
}

@Implements(RtpSender::class)
class ShadowRtpSender {
    internal var mediaTrack: MediaStreamTrack? = null
    internal var streams = listOf<String>()
    private var parameters = RtpParameters("", null, null, emptyList(), listOf(RtpParameters.Encoding(null, true, null)), emptyList())

    @Implementation
    fun __constructor__(nativeRtpSender: Long) {}

    @Implementation
    fun track() = mediaTrack

    @Implementation
    fun getParameters() = parameters

    /**
     * Stores any parameters and reports success, while WebRTC checks them against the sender and
     * returns false for changes it rejects.
     */
    @Implementation
    fun setParameters(parameters: RtpParameters): Boolean {
        this.parameters = parameters
        return true
    }
}

@Implements(RtpReceiver::class)
class ShadowRtpReceiver {
    internal var mediaTrack: MediaStreamTrack? = null

    @Implementation
    fun __constructor__(nativeRtpReceiver: Long) {}

    @Implementation
    fun track() = mediaTrack
}
