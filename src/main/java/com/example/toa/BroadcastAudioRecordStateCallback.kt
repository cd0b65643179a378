/*
 * Ties the processor shared through LiveBroadcastManager to the recorder's lifetime. It is
 * attached when WebRTC recording starts and released when recording stops; nothing happens if none
 * is set.
 */
package com.example.toa

import org.webrtc.audio.JavaAudioDeviceModule

/**
 * =========================================================
 * JAVA AUDIO DEVICE MODULE - AUDIO RECORD STATE CALLBACK
 * =========================================================
 */
class BroadcastAudioRecordStateCallback : JavaAudioDeviceModule.AudioRecordStateCallback {

    override fun onWebRtcAudioRecordStart() {
        LiveBroadcastManager.activeProcessor?.attach(0)
    }

    override fun onWebRtcAudioRecordStop() {
        LiveBroadcastManager.activeProcessor?.release()
    }
}
