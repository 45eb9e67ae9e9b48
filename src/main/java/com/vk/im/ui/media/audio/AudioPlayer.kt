/*
 * Plays a playlist of audio attachments track by track through one MediaPlayer, and sends each
 * state change to listeners, who read it back as an AudioPlayerState snapshot. setPlaylist stops
 * playback and selects a track. resume builds and prepares a player for that track if none exists,
 * then starts it. Completion moves to the next index. acquire and release count users, and the
 * last release stops playback and clears the selection.
 */
package com.vk.im.ui.media.audio

import android.media.MediaPlayer
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.ui.components.common.showErrorToast
import java.io.IOException

data class AudioTrack(val attach: AttachAudio)

class AudioPlayerState(val track: AudioTrack?, val isPlaying: Boolean)

interface AudioPlayerListener {
    fun onStateChanged(player: AudioPlayer)
}

class AudioPlayer {
    private val listeners = ArrayList<AudioPlayerListener>()
    private var users = 0
    private var playlist: List<AudioTrack> = emptyList()
    /**
     * -1 means no track: getOrNull(-1) is null, so getState reports none and resume returns at
     * once.
     */
    private var index = -1
    private var player: MediaPlayer? = null
    private var playing = false

    fun getState() = AudioPlayerState(playlist.getOrNull(index), playing)

    fun acquire() {
        users++
    }

    fun release() {
        if (--users == 0) {
            stop()
            index = -1
        }
    }

    fun addListener(listener: AudioPlayerListener) {
        listeners += listener
    }

    fun removeListener(listener: AudioPlayerListener) {
        listeners -= listener
    }

    fun setPlaylist(tracks: List<AudioTrack>, track: AudioTrack) {
        stop()
        playlist = tracks
        index = tracks.indexOf(track)
        changed()
    }

    fun resume() {
        val track = playlist.getOrNull(index) ?: return
        // A paused player is reused; a new one is built only after stop has set it to null.
        val current = player ?: try {
            MediaPlayer().also {
                // The player is stored before setDataSource and prepare, so stop in the catch
                // releases a half-built one.
                player = it
                it.setOnCompletionListener { next() }
                it.setDataSource(track.attach.url())
                it.prepare()
            }
        } catch (e: IOException) {
            stop()
            e.showErrorToast()
            return
        }
        current.start()
        playing = true
        changed()
    }

    fun pause() {
        player?.pause()
        playing = false
        changed()
    }

    private fun next() {
        stop()
        // With 3 tracks at index 2, index becomes 3, so playback ends and listeners see a null
        // track.
        if (++index < playlist.size) resume() else changed()
    }

    private fun stop() {
        player?.release()
        player = null
        playing = false
    }

    /**
     * The copy lets listeners remove themselves inside their callback.
     */
    private fun changed() = listeners.toList().forEach { it.onStateChanged(this) }

    companion object {
        @JvmStatic
        val instance = AudioPlayer()
    }
}
