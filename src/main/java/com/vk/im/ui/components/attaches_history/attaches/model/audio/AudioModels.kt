/*
 * The model of the audio tab. AudioTrackModel holds the player's state as a replayable stream.
 * AudioAttachesModel keeps the loaded audio attachments and follows that stream to tell which row
 * is the player's track. Both adding audios and each new player state call the listener, so the
 * list redraws.
 */
package com.vk.im.ui.components.attaches_history.attaches.model.audio

import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachAudio
import com.vk.im.ui.components.attaches_history.attaches.HistoryAttachesModel
import com.vk.im.ui.media.audio.AudioPlayerState
import com.vk.im.ui.media.audio.AudioTrack
import io.reactivex.Observable
import io.reactivex.subjects.BehaviorSubject

class AudioAttachListItem(val audio: AttachAudio, val state: State) {
    enum class State { IDLE, PLAYING, PAUSED }
}

class AudioTrackModel {
    /**
     * The BehaviorSubject replays the last state to each new subscriber, starting with no track
     * and not playing.
     */
    private val source = BehaviorSubject.createDefault(AudioPlayerState(null, false))

    fun getSource(): Observable<AudioPlayerState> = source

    fun update(state: AudioPlayerState) = source.onNext(state)
}

class AudioAttachesModel(source: Observable<AudioPlayerState>) : HistoryAttachesModel {
    private val audios = ArrayList<AttachAudio>()
    private var player = AudioPlayerState(null, false)
    private var listener: (() -> Unit)? = null

    init {
        source.subscribe {
            player = it
            listener?.invoke()
        }
    }

    override fun size() = audios.size

    override fun add(attaches: List<Attach>) {
        // Drops non-audio attachments from the page before storing.
        audios += attaches.filterIsInstance<AttachAudio>()
        listener?.invoke()
    }

    override fun setListener(listener: (() -> Unit)?) {
        this.listener = listener
    }

    fun getTracks(): List<AudioTrack> = audios.map(::AudioTrack)

    fun getItem(position: Int): AudioAttachListItem = audios[position].let {
        AudioAttachListItem(it, when {
            // Compares by identity, so only the same attachment instance as the player's track
            // counts; an equal copy stays IDLE.
            player.track?.attach !== it -> AudioAttachListItem.State.IDLE
            player.isPlaying -> AudioAttachListItem.State.PLAYING
            else -> AudioAttachListItem.State.PAUSED
        })
    }
}
