/*
 * Shows the podcast trailer card, with play, info and more buttons, a fixed title, a badge and a
 * duration or progress label. An inner player listener compares the player's current track with
 * the trailer. It switches the play button's background and description, and it rebuilds the
 * progress text. The listener is added on window attach and removed on detach. bind sets its track
 * and seeds it with the contract's current state. Track-info callbacks refresh only the label;
 * play-state callbacks refresh both the button and the label.
 */
package com.vk.music.podcasts.page.g

import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.util.AppContextHolder
import com.vk.dto.music.MusicTrack
import com.vk.dto.podcast.PodcastInfo
import com.vk.extensions.findView
import com.vk.extensions.isDoubleClick
import com.vk.extensions.setVisible
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.format.PodcastFormatter
import com.vk.music.player.PlayState
import com.vk.music.player.PlayerListener
import com.vk.music.player.TrackInfo
import com.vk.music.podcasts.page.PodcastScreenContract
import com.vtosters.lite.R

class PodcastTrailerHolder(
        parent: ViewGroup,
        private val contract: PodcastScreenContract
) : PodcastPageRecyclerHolder<PodcastInfo>(2131559311, parent),
        View.OnClickListener, View.OnAttachStateChangeListener {

    private val listener = TrailerPlayerListener()
    /**
     * Used for both the play and info buttons' playback toggles.
     */
    private val launchContext = MusicPlaybackLaunchContext.create(32)

    private val playButton: View = itemView.findView(R.id.play_button)
    private val infoButton: View = itemView.findView(R.id.info)
    private val titleView: TextView = itemView.findView(R.id.title)
    private val durationView: TextView = itemView.findView(R.id.duration)
    private val badgeView: View = itemView.findView(R.id.badge)
    private val moreButton: View = itemView.findView(R.id.more_button)

    init {
        itemView.addOnAttachStateChangeListener(this)
        // The title is the same for every trailer, so it is set once here rather than in bind.
        titleView.text = getString(2131888864)
        moreButton.setVisible(true)
        playButton.setOnClickListener(this)
        infoButton.setOnClickListener(this)
        moreButton.setOnClickListener(this)
    }

    private fun updateButtonState(isPlaying: Boolean) {
        playButton.contentDescription = if (isPlaying) {
            getString(2131888264)
        } else {
            getString(2131888265)
        }
        playButton.background = getDrawable(if (isPlaying) {
            2131231581
        } else {
            2131231582
        })
    }

    override fun bind(item: PodcastInfo) {
        // With no trailer, bind changes nothing, and the badge and listener keep whatever they
        // held before.
        item.trailer?.let {
            badgeView.setVisible(it.hasBadge)
            listener.setTrack(it)
            listener.onPlayStateChanged(contract.playState, contract.trackInfo)
        }
    }

    override fun onClick(v: View) {
        // Rapid repeated taps are dropped, so a double tap does not toggle playback twice.
        if (isDoubleClick()) {
            return
        }
        item.trailer?.let {
            when (v) {
                // The info button acts as a second play control and toggles the same playback.
                playButton, infoButton -> contract.togglePlayback(it, launchContext)
                moreButton -> contract.showTrackMenu(it)
            }
        }
    }

    override fun onViewAttachedToWindow(v: View) {
        contract.addPlayerListener(listener, true)
    }

    override fun onViewDetachedFromWindow(v: View) {
        contract.removePlayerListener(listener)
    }

    private inner class TrailerPlayerListener : PlayerListener.Adapter() {

        private var track: MusicTrack? = null

        fun setTrack(track: MusicTrack?) {
            this.track = track
        }

        /**
         * Prefers the player's live numbers when it holds this trailer with a positive duration.
         * Otherwise it falls back to the trailer's stored duration and episode progress.
         */
        private fun updateDuration(playState: PlayState?, trackInfo: TrackInfo?) {
            val playerTrack = trackInfo?.track
            val trackDuration: Long
            val position: Long
            if (trackInfo != null && playerTrack != null && track == trackInfo.track && trackInfo.duration.toLong() > 0L) {
                trackDuration = trackInfo.duration.toLong()
                // While this trailer is playing or paused, the live position is used. In any other
                // state, the saved episode progress is used, falling back to the player's
                // position.
                position = if (
                        (playState != null) && ((playState == PlayState.PLAYING)
                                || (playState == PlayState.PAUSED))) {
                    trackInfo.position.toLong()
                } else {
                    playerTrack.episode?.progress?.toLong() ?: trackInfo.position.toLong()
                }
            } else {
                // The trailer's own duration is scaled by 1000 to match the player's figure, so 90
                // becomes 90000; with no track, both values are 0.
                trackDuration = track?.let {
                    it.duration * 1000L
                } ?: 0L
                position = track?.episode?.progress?.toLong() ?: 0L
            }

            PodcastFormatter.formatProgress(AppContextHolder.context, trackDuration, position).let {
                // The text is only set when the formatted string differs, which avoids repeated
                // identical text updates on frequent callbacks.
                if (!TextUtils.equals(it, durationView.text)) {
                    durationView.text = it
                }
            }
        }

        override fun onPlayStateChanged(playState: PlayState?, trackInfo: TrackInfo?) {
            val playerTrack = trackInfo?.track
            // The button shows the playing look only when the player's current track is this
            // trailer and the state is PLAYING; every other case shows the stopped look.
            if (playerTrack != null && track == trackInfo?.track) {
                val isPlaying = playState == PlayState.PLAYING
                updateButtonState(isPlaying = isPlaying)
            } else {
                updateButtonState(false)
            }
            updateDuration(playState = playState, trackInfo = trackInfo)
        }

        /**
         * Position updates leave the button alone and only recompute the label, using the
         * contract's current play state.
         */
        override fun onTrackInfoChanged(trackInfo: TrackInfo?) {
            updateDuration(playState = contract.playState, trackInfo = trackInfo)
        }
    }
}
