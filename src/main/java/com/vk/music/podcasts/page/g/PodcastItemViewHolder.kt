/*
 * Shows one podcast episode row with a thumbnail, the episode part view, an action button, a menu
 * button and a playing indicator. Taps are sent to the screen contract according to which view was
 * hit. A player listener is added while the row is attached to a window and removed on detach.
 * bind gives the listener the row's track and feeds it the contract's current play state at once,
 * so the indicator and button text are right before any player callback arrives.
 */
package com.vk.music.podcasts.page.g

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import com.vk.core.drawable.PlayingDrawable
import com.vk.dto.music.MusicTrack
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.player.PlayState
import com.vk.music.player.PlayerListener
import com.vk.music.player.TrackInfo
import com.vk.music.podcasts.page.PodcastScreenContract
import com.vk.music.ui.track.views.PodcastPartView
import com.vk.music.view.ThumbsImageView
import com.vtosters.lite.R

class PodcastItemViewHolder(
        parent: ViewGroup,
        private val contract: PodcastScreenContract
) : PodcastPageRecyclerHolder<MusicTrack>(2131559508, parent),
        View.OnClickListener, View.OnAttachStateChangeListener {

    /**
     * Shared by every playback toggle started from this row's action button.
     */
    private val actionViewLaunchContext = MusicPlaybackLaunchContext.create(32)

    private val thumbs = itemView.findViewById<ThumbsImageView>(R.id.thumbs)
    private val menuButton = itemView.findViewById<View>(R.id.more_button)
    private val partView: PodcastPartView = itemView.findViewById(R.id.podcast_view)
    private val actionView = itemView.findViewById<View>(R.id.action_button)
    private val playingIndicator: ImageView = itemView.findViewById(R.id.playing_indicator)
    private val listener = PlaybackListener()

    /**
     * Listeners are attached once per holder, not per bind; menuButton and thumbs are reached
     * through safe calls, so a layout without them still works.
     */
    init {
        itemView.addOnAttachStateChangeListener(this)
        itemView.setOnClickListener(this)
        actionView.setOnClickListener(this)
        menuButton?.setOnClickListener(this)
        thumbs?.setEmptyPlaceholder(2131232477)

        val playingDrawable = PlayingDrawable.Builder(playingIndicator.context)
        playingDrawable.setBarCountRes(2131427365)
        playingDrawable.setBarWidthRes(2131165592)
        playingDrawable.setMaxBarHeightRes(2131165590)
        playingDrawable.setMinBarHeightRes(2131165591)
        playingDrawable.setColorRes(2131100029)
        playingDrawable.setBarSpacingRes(2131165589)
        playingIndicator.setImageDrawable(playingDrawable.build())
    }

    /**
     * Three cases: this track playing shows an active indicator and the alternate action text;
     * this track paused shows the indicator inactive with the default text; any other track hides
     * the indicator.
     */
    private fun updatePlayingState(playIsActive: Boolean, playingThis: Boolean) {
        if (playingThis) {
            playingIndicator.visibility = View.VISIBLE
            playingIndicator.isActivated = playIsActive
            partView.setActionViewText(if (playIsActive) 2131888869 else 2131888868)
        } else {
            playingIndicator.visibility = View.GONE
            playingIndicator.isActivated = false
            partView.setActionViewText(2131888868)
        }
    }

    override fun bind(item: MusicTrack) {
        thumbs?.setThumb(item.thumb)
        partView.setActionViewVisibility(true)
        partView.setTrack(item)
        // Restricted tracks dim only the thumbnail, to half opacity.
        val alpha = if (item.isRestricted) 0.5f else 1.0f
        thumbs?.alpha = alpha

        menuButton?.contentDescription = itemView.context.getString(2131888262)

        listener.setTrack(item)
        // Pushes the current state at once, because a recycled row may show another track's
        // indicator until the next player callback.
        listener.onPlayStateChanged(contract.playState, contract.trackInfo)
    }

    override fun onClick(v: View) {
        // While the holder has no item, every tap is ignored.
        val track = item
        if (track != null) {
            // The view is matched by equality; a view that matches none of the three branches does
            // nothing.
            when (v) {
                itemView -> contract.openEpisode(track)
                actionView -> contract.togglePlayback(track, actionViewLaunchContext)
                menuButton -> contract.showTrackMenu(track)
            }
        }
    }

    override fun onViewAttachedToWindow(v: View) {
        contract.addPlayerListener(listener, true)
    }

    override fun onViewDetachedFromWindow(v: View) {
        contract.removePlayerListener(listener)
    }

    /**
     * Holds the bound track so that player callbacks can tell whether this row is the one playing.
     */
    private inner class PlaybackListener : PlayerListener.Adapter() {

        private var track: MusicTrack? = null

        fun setTrack(track: MusicTrack?) {
            this.track = track
        }

        override fun onPlayStateChanged(playState: PlayState?, trackInfo: TrackInfo?) {
            val playIsActive = playState == PlayState.PLAYING
            // A row with no track never counts as playing, even if the player also reports no
            // track.
            val playingThis = (track != null) && (track == trackInfo?.track)
            updatePlayingState(playIsActive = playIsActive, playingThis = playingThis)
        }
    }
}
