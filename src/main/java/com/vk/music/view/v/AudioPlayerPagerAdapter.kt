/*
 * Builds the player screen's pages from the shared PlayerInfo and drives playback through
 * PlayerModel. The pager asks for two or three pages, depending on hasEpisodePage. instantiateItem
 * maps a position to a page, stores it in its field and refreshes it at once; refreshPages later
 * pushes new player state into every stored page. Because getItemPosition answers POSITION_NONE, a
 * data-set change makes the pager rebuild all pages, which is how a change from updateEpisodePage
 * takes effect. After releasePages, refreshPages touches no page until new ones are built.
 */
package com.vk.music.view.v

import android.content.res.Configuration
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.vk.dto.music.MusicTrack
import com.vk.music.common.BoomModel
import com.vk.music.common.MusicTrackModel
import com.vk.music.dto.PlayerInfo
import com.vk.music.fragment.AudioPlayerFragment
import com.vk.music.fragment.PlaylistsFragment
import com.vk.music.player.PlayState
import com.vk.music.player.PlayerModel
import com.vk.music.player.TrackInfo
import com.vk.music.restriction.MusicRestrictionManager
import com.vk.music.stats.MusicStatsTracker
import com.vtosters.lite.R

/**
 * The player screen's pages, after [playerInfo]: a podcast's episode page first when [hasEpisodePage], the player
 * ([trackPage]) and the queue ([queuePage]).
 */
class AudioPlayerPagerAdapter(
    trackModel: MusicTrackModel, private val playerModel: PlayerModel, boomModel: BoomModel, private val playerInfo: PlayerInfo,
    private val scrollProvider: AudioPlayerFragment.ScrollEnabledProvider, restrictionManager: MusicRestrictionManager,
    statsTracker: MusicStatsTracker
) : PagerAdapter() {

    /** Whether the episode's page comes first. */
    @JvmField var hasEpisodePage = true
    @JvmField var trackPage: TrackPage? = null
    @JvmField var queuePage: QueuePage? = null
    private var episode: EpisodePage? = null
    /**
     * The track the pages last showed; it is set only in refreshPages and compared in
     * isTrackChanged.
     */
    private var shownTrack: MusicTrack? = null

    /** Whether the track changed since the pages last showed one. */
    fun isTrackChanged() = playerInfo.trackInfo?.track != shownTrack

    /** Makes [hasEpisodePage] follow the track (a podcast has its episode's page); true when it changed. */
    fun updateEpisodePage(): Boolean {
        // Having no track counts the same as a track that isn't a podcast.
        val podcast = playerInfo.trackInfo?.track?.isPodcast == true
        // A true result means getCount now gives a different count, for example 3 instead of 2, so
        // the pager's pages no longer match.
        if (podcast == hasEpisodePage) return false
        hasEpisodePage = podcast
        return true
    }

    /** The pages' views are gone. */
    fun releasePages() {
        trackPage = null
        queuePage = null
        episode = null
    }

    /** The player's state changed: each page shows it. */
    fun refreshPages() {
        // Recorded before the pages refresh, so isTrackChanged stays false until the player's
        // track differs again.
        shownTrack = playerInfo.trackInfo?.track
        refresh(trackPage)
        refresh(queuePage)
        refresh(episode)
    }

    fun refresh(page: Page?) = page?.refresh()

    /**
     * With the episode page: episode, track, queue. Without it: track, queue.
     */
    override fun getCount() = if (hasEpisodePage) 3 else 2

    override fun isViewFromObject(view: View, item: Any) = (item as Page).view === view

    /**
     * Every page is reported as gone, so a data change destroys all pages and rebuilds each one
     * through instantiateItem.
     */
    override fun getItemPosition(item: Any) = POSITION_NONE

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        // Without the episode page, positions shift by one: 0 becomes 1 (track) and 1 becomes 2
        // (queue). With it, 0, 1 and 2 map straight through.
        val page = when (position + if (hasEpisodePage) 0 else 1) {
            0 -> EpisodePage(container).also { episode = it }
            // The track page needs the ViewPager itself, to page forward and to find its fragment;
            // the cast relies on this adapter being set on a ViewPager.
            1 -> TrackPage(container as ViewPager).also { trackPage = it }
            else -> QueuePage(container).also { queuePage = it }
        }
        container.addView(page.view)
        // Refreshing here shows the current state without waiting for the next refreshPages.
        page.refresh()
        return page
    }

    /**
     * Only the view is removed; the page object stays in its field until releasePages runs or a
     * new page replaces it.
     */
    override fun destroyItem(container: ViewGroup, position: Int, item: Any) = container.removeView((item as Page).view)

    abstract class Page {
        abstract val view: View
        abstract fun refresh()
    }

    /** A podcast episode's title and podcast. */
    inner class EpisodePage(parent: ViewGroup) : Page() {
        override val view = TextView(parent.context).apply { gravity = Gravity.CENTER }

        override fun refresh() {
            // Title and artist go on two lines; with no track the text is cleared.
            view.text = playerInfo.trackInfo?.track?.let { "${it.title}\n${it.artist}" }
        }
    }

    /** The track playing: its title and artist, position, play or pause, previous and next, add to a playlist. */
    inner class TrackPage(private val pager: ViewPager) : Page() {
        private val context = pager.context
        private val title = TextView(context)
        private val artist = TextView(context)
        private val seek = SeekBar(context)
        private val time = TextView(context)
        private val play = ImageButton(context)

        override val view = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            title.id = R.id.audio_player_title
            play.id = R.id.audio_player_play
            addView(title)
            addView(artist)
            addView(seek, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            addView(time)
            addView(LinearLayout(context).apply {
                addView(button(R.drawable.ic_skip_previous_24, R.string.music_previous) { playerModel.prev() })
                addView(play)
                addView(button(R.drawable.ic_skip_next_24, R.string.music_next) { playerModel.next() })
            })
            addView(Button(context).apply {
                id = R.id.audio_player_add
                setText(R.string.music_add_to_playlist)
                // AudioPlayerFragment.onActivityResult adds the track to the playlist picked.
                setOnClickListener { FragmentManager.findFragment<AudioPlayerFragment>(pager).startActivityForResult(PlaylistsFragment.Builder().createIntent(context), 39849) }
            })
            addView(Button(context).apply {
                setText(R.string.music_queue)
                // Moves one page right, to the queue, with animation, but only when the fragment's
                // provider allows scrolling onward.
                setOnClickListener { if (scrollProvider.canScrollNext()) pager.setCurrentItem(pager.currentItem + 1, true) }
            })
        }

        init {
            // Reads the state at tap time: while playing it pauses, and in any other state it
            // resumes.
            play.setOnClickListener { if (playerInfo.playState == PlayState.PLAYING) playerModel.pause() else playerModel.resume() }
            seek.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) = Unit
                override fun onStartTrackingTouch(seekBar: SeekBar) = Unit
                // Seeks once, when the drag ends, using the bar's progress, which is in the same
                // milliseconds as its max.
                override fun onStopTrackingTouch(seekBar: SeekBar) = playerModel.seek(seekBar.progress)
            })
        }

        private fun button(icon: Int, description: Int, action: () -> Unit) = ImageButton(context).apply {
            setImageResource(icon)
            contentDescription = context.getString(description)
            setOnClickListener { action() }
        }

        override fun refresh() {
            // Both handlers read the same TrackInfo; with none, title and artist clear and the bar
            // and time go to zero.
            onTrackChanged(playerInfo.trackInfo)
            onTrackInfoChanged(playerInfo.trackInfo)
            val playing = playerInfo.playState == PlayState.PLAYING
            play.setImageResource(if (playing) R.drawable.ic_pause_24 else R.drawable.ic_play_24)
            play.contentDescription = context.getString(if (playing) R.string.music_pause else R.string.music_play)
        }

        /** Playback went on to [position] of [duration] (ms). */
        fun onProgressChanged(position: Int, duration: Long) {
            seek.max = duration.toInt()
            seek.progress = position
            // Position 125000 with duration 3725000 shows "2:05 / 62:05"; minutes are not split
            // into hours.
            time.text = "${format(position / 1000L)} / ${format(duration / 1000)}"
        }

        private fun format(seconds: Long) = "%d:%02d".format(seconds / 60, seconds % 60)

        /** The track's duration or position changed. */
        fun onTrackInfoChanged(info: TrackInfo?) = onProgressChanged(info?.position ?: 0, info?.duration?.toLong() ?: 0)

        /** The track changed. */
        fun onTrackChanged(info: TrackInfo?) {
            title.text = info?.track?.title
            artist.text = info?.track?.artist
        }

        /** The repeat mode or shuffle changed. */
        fun onModesChanged() = refresh()

        /** The theme changed. */
        fun onThemeChanged() = refresh()

        fun onConfigurationChanged(configuration: Configuration) = refresh()
    }

    /** The queue, the track playing checked. */
    inner class QueuePage(parent: ViewGroup) : Page() {
        override val view = ListView(parent.context).apply {
            id = R.id.audio_player_queue
            choiceMode = ListView.CHOICE_MODE_SINGLE
        }

        override fun refresh() {
            // Builds a new adapter on every refresh from the queue's tracks; a null queue shows an
            // empty list.
            val queue = playerInfo.queue.orEmpty().map { it.track }
            view.adapter = ArrayAdapter(view.context, android.R.layout.simple_list_item_single_choice, queue)
            // The playing track's row is found with indexOf, which matches by equality.
            view.setItemChecked(queue.indexOf(playerInfo.trackInfo?.track), true)
        }

        /** Scrolls to the track playing. */
        fun scrollToCurrent() = view.setSelection(maxOf(0, view.checkedItemPosition))
    }
}
