/*
 * Adds tracks to playlists through the API and sends each outcome to TrackModelCallback listeners.
 * The listener list lives in the companion, so every instance notifies the same callbacks,
 * whichever instance they were added on. Pending requests are kept per instance and are disposed
 * when it stops or is destroyed.
 */
package com.vk.music.model.v

import com.vk.api.audio.AudioAddToPlaylist
import com.vk.api.base.ApiCallback
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.bridges.AuthBridge
import com.vk.dto.music.MusicTrack
import com.vk.dto.music.Playlist
import com.vk.music.common.BoomModel
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.common.MusicTrackModel
import com.vk.music.model.ModernMusicTrackModel
import com.vk.music.player.PlayerModel
import com.vk.music.stats.MusicStatsTracker
import io.reactivex.disposables.CompositeDisposable
import java.util.concurrent.CopyOnWriteArrayList

/** Actions on the player's tracks through the API. The callbacks, shared by all track models, get each result. */
class MusicTrackModelImpl(
    private val playerModel: PlayerModel,
    boomModel: BoomModel,
    authBridge: AuthBridge,
    statsTracker: MusicStatsTracker
) : MusicTrackModel, ModernMusicTrackModel {

    private val requests = CompositeDisposable()

    override fun getCurrentTrack(): MusicTrack? = playerModel.currentTrack()

    override fun addToPlaylist(track: MusicTrack, playlist: Playlist, context: MusicPlaybackLaunchContext) {
        // Success goes through changed(track, true), so listeners get onTrackAdded with a null
        // error. Failure sends onTrackAdded with the error. fromPlayer is false in both cases.
        requests.add(AudioAddToPlaylist(playlist, track).withCallback(object : ApiCallback<Int> {
            override fun onSuccess(result: Int) = changed(track, true)
            override fun onError(error: VKApiExecutionException) =
                callbacks.forEach { it.onTrackAdded(this@MusicTrackModelImpl, track, error, false) }
        }).execute())
    }

    override fun addListener(callback: MusicTrackModel.TrackModelCallback) {
        // Adding the same callback twice still notifies it once.
        callbacks.addIfAbsent(callback)
    }

    override fun removeListener(callback: MusicTrackModel.TrackModelCallback) {
        callbacks.remove(callback)
    }

    /** Tells the callbacks that [track] was added (or removed), here or by the track menu. */
    fun changed(track: MusicTrack, added: Boolean) = callbacks.forEach {
        if (added) it.onTrackAdded(this, track, null, false) else it.onTrackRemoved(this, track, null, false)
    }

    /**
     * clear disposes the pending requests but, unlike dispose, leaves the container usable for
     * later calls.
     */
    override fun onStop() = requests.clear()

    override fun onDestroy() = requests.clear()

    private companion object {
        // Copy-on-write lets a callback remove itself while forEach is running, since iteration
        // walks a snapshot.
        val callbacks = CopyOnWriteArrayList<MusicTrackModel.TrackModelCallback>()
    }
}
