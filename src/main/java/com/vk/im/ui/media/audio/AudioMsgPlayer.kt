package com.vk.im.ui.media.audio

import android.content.Context
import android.media.MediaPlayer
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.vk.audio.AudioMsgTrackByRecord
import com.vk.log.L

/**
 * Plays voice messages (their files) with Android's MediaPlayer, one after another from the list [play] gets;
 * listeners hear of each change, and of the progress every [PROGRESS_MS] ms while one plays. [init] readies it,
 * [release] frees it.
 */
class AudioMsgPlayer {
    private var context: Context? = null
    private var mediaPlayer: MediaPlayer? = null
    private val listeners = ArrayList<AudioMsgPlayerListener>()
    private val handler = Handler(Looper.getMainLooper())
    private var queue: List<AudioMsgTrackByRecord> = emptyList()
    private var current: AudioMsgTrackByRecord? = null
    private val progress = object : Runnable {
        override fun run() {
            val player = mediaPlayer ?: return
            current?.progress = if (player.duration > 0) player.currentPosition.toFloat() / player.duration else 0f
            notifyListeners()
            handler.postDelayed(this, PROGRESS_MS)
        }
    }

    fun isInitialized(): Boolean = mediaPlayer != null

    fun init(context: Context) {
        this.context = context.applicationContext
        mediaPlayer = MediaPlayer()
    }

    fun getCurrentTrack(): AudioMsgTrackByRecord? = current

    fun addListener(listener: AudioMsgPlayerListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: AudioMsgPlayerListener) {
        listeners.remove(listener)
    }

    /** Plays [track], then the tracks after it in [tracks]. */
    fun play(tracks: List<AudioMsgTrackByRecord>, track: AudioMsgTrackByRecord) {
        stop()
        val player = mediaPlayer ?: return
        queue = tracks
        current = track
        try {
            player.setDataSource(context!!, Uri.parse(track.localFileUri))
            player.setOnPreparedListener {
                it.start()
                track.isPlaying = true
                handler.post(progress)
            }
            player.setOnCompletionListener {
                stop()
                queue.getOrNull(queue.indexOf(track) + 1)?.let { next -> play(queue, next) }
            }
            player.prepareAsync()
        } catch (e: Exception) {
            L.error("Voice message not played", e)
        }
        notifyListeners()
    }

    /** Stops playing; the track stays the current one, back at its start. */
    fun stop() {
        handler.removeCallbacks(progress)
        val track = current ?: return
        mediaPlayer?.reset()
        track.isPlaying = false
        track.progress = 0f
        notifyListeners()
    }

    fun release() {
        stop()
        mediaPlayer?.release()
        mediaPlayer = null
        current = null
    }

    private fun notifyListeners() = ArrayList(listeners).forEach { it.onPlayerStateChanged(this) }

    companion object {
        const val PROGRESS_MS = 100L
    }
}
