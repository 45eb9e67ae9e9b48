/*
 * Loads the podcast and its episodes once, in onCreate, and keeps them across view recreation.
 * show binds them to the header and the list whenever both the data and the view exist, so it runs
 * after the load and again in onCreateView. The fragment also serves the list's holders and the
 * header as PodcastScreenContract. It keeps the player's last state for them through its own
 * listener, and updates info only after the server accepts a change. It also starts, pauses or
 * resumes episodes through the player.
 */
package com.vk.music.podcasts.page

import android.content.Intent
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.api.audio.AudioAction
import com.vk.api.audio.PodcastsGetPodcast
import com.vk.api.base.ApiUtils
import com.vk.common.links.ParsedText
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.ToastUtils
import com.vk.dto.music.MusicTrack
import com.vk.dto.podcast.PodcastInfo
import com.vk.music.bottomsheets.track.MusicTrackBottomSheet
import com.vk.music.common.Music
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.player.PlayState
import com.vk.music.player.PlayerListener
import com.vk.music.player.TrackInfo
import com.vk.music.podcasts.episode.PodcastEpisodeFragment
import com.vk.music.podcasts.page.g.PodcastDescriptionHolder
import com.vk.music.podcasts.page.g.PodcastItemViewHolder
import com.vk.music.podcasts.page.g.PodcastPageRecyclerHolder
import com.vk.music.podcasts.page.g.PodcastTrailerHolder
import com.vk.music.podcasts.page.toolbar.MenuItemClickListener
import com.vk.music.podcasts.page.toolbar.PodcastPageToolbarViewControllerDelegate
import com.vk.navigation.Navigator
import com.vtosters.lite.ExpandTextSpan
import com.vtosters.lite.R
import io.reactivex.disposables.CompositeDisposable

/**
 * A podcast's page: its header (subscription and notifications), its menu, its description, trailer and episodes,
 * each played, paused or opened from here.
 */
class PodcastFragment : FragmentImpl(), PodcastScreenContract {

    private val player = Music.Components.playerProvider().get()
    private val requests = CompositeDisposable()
    /**
     * Read from the arguments on each use; Builder is what puts the owner id there.
     */
    private val ownerId get() = requireArguments().getInt(KEY_OWNER)
    /**
     * Null until the load succeeds; until then the is* checks return false and the toggles do
     * nothing.
     */
    var info: PodcastInfo? = null
        private set
    private var episodes: List<MusicTrack> = emptyList()
    private var header: PodcastPageToolbarViewControllerDelegate? = null
    private val items = Adapter()

    override var playState: PlayState? = null
    override var trackInfo: TrackInfo? = null

    /**
     * Registered in onCreate with notifyNow, so playState and trackInfo hold the player's state at
     * once; removed in onDestroy.
     */
    private val playerListener = object : PlayerListener.Adapter() {
        override fun onPlayStateChanged(state: PlayState, info: TrackInfo?) {
            playState = state
            trackInfo = info
        }

        override fun onTrackInfoChanged(info: TrackInfo) {
            trackInfo = info
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        player.addListener(playerListener, true)
        // The result is split into the podcast and its episode list. show may run here before any
        // view exists: the header is then null, and the adapter just keeps its items.
        requests.add(PodcastsGetPodcast(ownerId).toUiObservable().subscribe({ (info, episodes) ->
            this.info = info
            this.episodes = episodes
            show()
        }, { ToastUtils.showToast(ApiUtils.getErrorMessage(requireContext(), it)) }))
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.podcast_page, container, false)
        view.findViewById<Toolbar>(R.id.toolbar).menu.add(R.string.podcast_menu).setOnMenuItemClickListener(MenuItemClickListener(this, view))
        header = PodcastPageToolbarViewControllerDelegate(view, this, true).apply { applyTheme() }
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = items
        }
        // Binds data that arrived before this view was made.
        show()
        return view
    }

    private fun show() {
        val info = info ?: return
        header?.bind(info)
        // Row order: the description if there is one, then the podcast itself when it has a
        // trailer, then the episodes. getItemViewType maps these to the three holder kinds.
        items.items = listOfNotNull(info.description?.let { parse(it) }, info.takeIf { it.trailer != null }) + episodes
        items.notifyDataSetChanged()
    }

    /** The description, cut at [SHORT_LENGTH] with a link that shows it whole. */
    private fun parse(text: String): ParsedText {
        // Text of at most SHORT_LENGTH characters is passed through whole. Longer text keeps its
        // first 100 characters, followed by an ellipsis and the more string carrying
        // ExpandTextSpan; the full text stays in the first and last arguments.
        if (text.length <= SHORT_LENGTH) return ParsedText(text, text, text)
        val short = SpannableStringBuilder(text.take(SHORT_LENGTH)).append("… ")
        val more = getString(R.string.podcast_description_more)
        short.append(more, ExpandTextSpan(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return ParsedText(text, short, text)
    }

    override fun onDestroyView() {
        // Dropping the header means a load finishing with no view binds only the adapter, not a
        // detached header.
        header = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Requests are disposed with the fragment, not the view, so a load or toggle keeps running
        // across view recreation.
        requests.dispose()
        player.removeListener(playerListener)
        super.onDestroy()
    }

    /** Shares the podcast's link. */
    override fun onToolbarMenuClick() {
        // The title is empty before loading; the owner id is appended straight after the path, a
        // negative id keeping its minus sign.
        val text = "${info?.title.orEmpty()} https://vk.com/podcasts$ownerId"
        startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }

    override fun isSubscribed() = info?.subscribed == true

    override fun isNotificationsEnabled() = info?.notificationsEnabled == true

    override fun isNotificationsAvailable() = info?.notificationsAvailable == true

    override fun toggleSubscription(onResult: (Boolean) -> Unit, onError: (Throwable) -> Unit) {
        val info = info ?: return
        // The call is chosen by the current state, and the state flips only on success. A failure
        // leaves info as it was and goes to onError.
        val method = if (info.subscribed) "podcasts.unsubscribe" else "podcasts.subscribe"
        requests.add(AudioAction(method, "owner_id" to ownerId).toUiObservable().subscribe({
            info.subscribed = !info.subscribed
            onResult(info.subscribed)
        }, onError))
    }

    override fun toggleNotifications(onResult: (Boolean) -> Unit, onError: (Throwable) -> Unit) {
        val info = info ?: return
        // The new value is computed before the request and sent as 1 or 0; info takes it only once
        // the server accepts.
        val enable = !info.notificationsEnabled
        requests.add(AudioAction("podcasts.setNotifications", "owner_id" to ownerId, "enabled" to if (enable) 1 else 0).toUiObservable().subscribe({
            info.notificationsEnabled = enable
            onResult(enable)
        }, onError))
    }

    override fun openEpisode(track: MusicTrack) {
        PodcastEpisodeFragment.Builder(track.ownerId, track.id).open(activity)
    }

    /** Pauses or resumes the episode playing; another starts, the page's episodes after it. */
    override fun togglePlayback(track: MusicTrack, context: MusicPlaybackLaunchContext) = when {
        // A different track, or none current (the player stopped), starts anew. The queue is the
        // page's episodes when they contain the track, else the track alone. The same track pauses
        // if playing and resumes otherwise.
        player.currentTrack() != track -> player.play(track, episodes.takeIf { track in it } ?: listOf(track), true, context)
        player.isPlaying -> player.pause()
        else -> player.resume()
    }

    override fun showTrackMenu(track: MusicTrack) {
        MusicTrackBottomSheet.show(requireActivity(), track, null, MusicPlaybackLaunchContext.create(32))
    }

    /**
     * Lets the holders listen to the player directly, through the contract.
     */
    override fun addPlayerListener(listener: PlayerListener, notifyNow: Boolean) = player.addListener(listener, notifyNow)

    override fun removePlayerListener(listener: PlayerListener) = player.removeListener(listener)

    /**
     * Inner, so each holder gets this fragment as its contract.
     */
    private inner class Adapter : RecyclerView.Adapter<PodcastPageRecyclerHolder<*>>() {
        var items: List<Any> = emptyList()

        override fun getItemCount() = items.size

        // ParsedText is the description, PodcastInfo the trailer row, and anything else an
        // episode.
        override fun getItemViewType(position: Int) = when (items[position]) {
            is ParsedText -> 0
            is PodcastInfo -> 1
            else -> 2
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PodcastPageRecyclerHolder<*> = when (viewType) {
            0 -> PodcastDescriptionHolder(parent)
            1 -> PodcastTrailerHolder(parent, this@PodcastFragment)
            else -> PodcastItemViewHolder(parent, this@PodcastFragment)
        }

        // The holders come as a star projection; the cast is needed to pass the item, whose kind
        // matches the view type chosen for the same position.
        @Suppress("UNCHECKED_CAST")
        override fun onBindViewHolder(holder: PodcastPageRecyclerHolder<*>, position: Int) = (holder as PodcastPageRecyclerHolder<Any>).onBind(items[position])
    }

    class Builder(ownerId: Int) : Navigator(PodcastFragment::class.java) {
        init {
            args.putInt(KEY_OWNER, ownerId)
        }
    }

    companion object {
        private const val KEY_OWNER = "owner_id"
        /**
         * The number of description characters shown before the more link.
         */
        private const val SHORT_LENGTH = 100

        /** The setting that names the podcast whose page the launcher opens (owner 1 unless set). */
        const val OWNER_SETTING = "podcast_owner_id"
    }
}
