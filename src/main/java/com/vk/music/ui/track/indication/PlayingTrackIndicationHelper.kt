package com.vk.music.ui.track.indication

import androidx.recyclerview.widget.RecyclerView
import com.vk.dto.music.MusicTrack
import com.vk.music.player.PlayState
import com.vk.music.player.PlayerListener
import com.vk.music.player.PlayerModel
import com.vk.music.player.TrackInfo

/**
 * Redraws the rows of [adapter] whose track ([trackOf] of the position) started or stopped playing, so that they
 * mark the playing one. Registered while the list shows.
 */
class PlayingTrackIndicationHelper<A : RecyclerView.Adapter<*>>(
    private val player: PlayerModel,
    private val adapter: A,
    private val trackOf: (Int, RecyclerView.ViewHolder?) -> MusicTrack?
) : PlayerListener.Adapter() {

    private var playing: MusicTrack? = null

    fun register() = player.addListener(this, true)

    fun unregister() = player.removeListener(this)

    override fun onPlayStateChanged(state: PlayState, info: TrackInfo?) {
        val now = if (state == PlayState.PLAYING || state == PlayState.PAUSED) info?.track else null
        val changed = setOfNotNull(playing, now)
        playing = now
        for (i in 0 until adapter.itemCount) {
            if (trackOf(i, null) in changed) adapter.notifyItemChanged(i)
        }
    }
}
