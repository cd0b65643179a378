/*
 * Wraps an inflated player layout in a rounded dark card, with setters that push playback state in
 * and callback properties that report user actions out. The host drives the display through
 * setPlayingState, setProgress and setVolume. Taps and drags come back only through the callbacks.
 * A play/pause click does not flip its own icon, so the host must answer it with setPlayingState.
 * The button's tag holds the last state given to setPlayingState, and the click handler reads it
 * to ask for the opposite state. Views are bound in init, so every setter can be called right
 * after construction.
 */
package com.example.toa

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import androidx.cardview.widget.CardView

/**
 * Compact mini audio player card with play/pause, close, progress and volume controls.
 */
class MiniAudioPlayerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : CardView(context, attrs, defStyleAttr) {

    // Views
    private lateinit var tvRoomName: TextView
    private lateinit var tvBroadcastType: TextView
    private lateinit var btnPlayPause: ImageButton
    private lateinit var btnClose: ImageButton
    private lateinit var seekBarProgress: SeekBar
    private lateinit var tvCurrentTime: TextView
    private lateinit var tvDuration: TextView
    private lateinit var seekBarVolume: SeekBar
    private lateinit var ivVolume: ImageView

    // Callbacks
    var onPlayPauseClick: ((Boolean) -> Unit)? = null
    var onCloseClick: (() -> Unit)? = null
    /**
     * Receives the bar position on the 0–100 scale set by setProgress, not a time in milliseconds.
     */
    var onProgressChanged: ((Int) -> Unit)? = null
    /**
     * Receives the bar position divided by 100, so a bar at 75 reports 0.75.
     */
    var onVolumeChanged: ((Float) -> Unit)? = null

    init {
        setupView()
    }

    private fun setupView() {
        // CardView styling
        setCardBackgroundColor(0xFF1E1E1E.toInt()) // Dark gray
        cardElevation = resources.getDimension(android.R.dimen.app_icon_size)
        radius = 12f

        // Inflate layout
        val inflater = LayoutInflater.from(context)
        // With attachToRoot true the returned view is this card, so the lookups below search the
        // children just inflated.
        val view = inflater.inflate(R.layout.view_mini_audio_player, this, true)

        // Find views
        tvRoomName = view.findViewById(R.id.tvRoomName)
        tvBroadcastType = view.findViewById(R.id.tvBroadcastType)
        btnPlayPause = view.findViewById(R.id.btnPlayPause)
        btnClose = view.findViewById(R.id.btnClose)
        seekBarProgress = view.findViewById(R.id.seekBarProgress)
        tvCurrentTime = view.findViewById(R.id.tvCurrentTime)
        tvDuration = view.findViewById(R.id.tvDuration)
        seekBarVolume = view.findViewById(R.id.seekBarVolume)
        ivVolume = view.findViewById(R.id.ivVolume)

        // Setup listeners
        btnPlayPause.setOnClickListener {
            // The tag is null until setPlayingState first runs. Until then a click treats the
            // player as paused and asks to play.
            val isPlaying = btnPlayPause.tag as? Boolean ?: false
            onPlayPauseClick?.invoke(!isPlaying)
        }

        btnClose.setOnClickListener {
            onCloseClick?.invoke()
        }

        seekBarVolume.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Only touch changes are reported, so setVolume's programmatic updates don't echo
                // back through onVolumeChanged.
                if (fromUser) {
                    val volume = progress / 100f
                    onVolumeChanged?.invoke(volume)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })

        seekBarProgress.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // This filter likewise stops setProgress updates from being reported as seeks.
                if (fromUser) {
                    // User is dragging - report the new position
                    onProgressChanged?.invoke(progress)
                }
            }
            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
    }

    // ===== PUBLIC API =====

    fun setRoomName(name: String) {
        tvRoomName.text = name
    }

    fun setBroadcastType(type: String) {
        tvBroadcastType.text = type
    }

    fun setPlayingState(isPlaying: Boolean) {
        // The tag is stored for the click listener, which has no other record of the current
        // state.
        btnPlayPause.tag = isPlaying
        btnPlayPause.setImageResource(
            if (isPlaying) android.R.drawable.ic_media_pause
            else android.R.drawable.ic_media_play
        )
    }

    /**
     * The labels and the bar are set independently, so the caller must keep them consistent. For
     * example, 30000 of 120000 ms shows 00:30 and 02:00, and takes percent 25.
     */
    fun setProgress(current: Int, duration: Int, percent: Int) {
        tvCurrentTime.text = formatTime(current)
        tvDuration.text = formatTime(duration)
        seekBarProgress.max = 100
        seekBarProgress.progress = percent
    }

    fun setVolume(volume: Float) {
        // This is the inverse of the listener's progress/100 mapping, so 0.5 becomes 50. toInt
        // truncates, so 0.257 becomes 25.
        seekBarVolume.progress = (volume * 100).toInt()
        ivVolume.setImageResource(
            when {
                volume == 0f -> android.R.drawable.ic_media_pause
                volume < 0.5f -> android.R.drawable.ic_notification_clear_all
                else -> android.R.drawable.ic_dialog_dialer
            }
        )
    }

    /**
     * Integer division drops partial seconds, and minutes are not wrapped into hours. For example,
     * 3725000 ms is 3725 s, which shows as "62:05".
     */
    private fun formatTime(milliseconds: Int): String {
        val seconds = milliseconds / 1000
        val m = seconds / 60
        val s = seconds % 60
        return String.format("%02d:%02d", m, s)
    }
}
