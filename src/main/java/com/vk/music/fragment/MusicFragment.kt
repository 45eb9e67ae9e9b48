/*
 * Shows one MusicModel in a plain vertical layout: a title, Play all and Refresh buttons, and a
 * list of playlists followed by tracks. onCreate picks the model from Builder's arguments: a
 * catalog section when present, otherwise an owner id. It registers the fragment as the model's
 * listener, restores saved state and loads only if no tracks are there yet. Each listener callback
 * re-renders the whole list from the model. The model outlives the view: title and items are
 * cleared in onDestroyView, while the model is stopped and destroyed only in onDestroy.
 */
package com.vk.music.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.bridges.AuthBridge
import com.vk.core.fragments.FragmentImpl
import com.vk.dto.music.MusicTrack
import com.vk.dto.music.Playlist
import com.vk.dto.music.Section
import com.vk.music.common.Music
import com.vk.music.common.MusicTrackModel
import com.vk.music.model.MusicModel
import com.vk.music.model.MusicModelCatalogBlock
import com.vk.music.model.MusicModelImpl
import com.vk.music.model.v.MusicTrackModelImpl
import com.vk.navigation.Navigator
import com.vtosters.lite.R

/**
 * A music page: an owner's (MusicModelImpl) or a catalog block's (MusicModelCatalogBlock). It lists the playlists
 * and tracks, asks for more near the end of the list, and plays all or refreshes on its buttons.
 */
class MusicFragment : FragmentImpl(), MusicModel.MusicModelListener {

    lateinit var model: MusicModel
    /**
     * Held only while a view exists; render skips title and items when they are null.
     */
    private var title: TextView? = null
    private var items: ArrayAdapter<Any>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val player = Music.Components.playerProvider().get()
        val boom = Music.Components.boomModel()
        val trackModel = MusicTrackModelImpl(player, boom, AuthBridge.get(), Music.Components.statsTracker())
        // The section wins over the owner id; each Builder constructor sets only one of them.
        val section = arguments?.getSerializable(KEY_SECTION) as Section?
        model = if (section != null) {
            MusicModelCatalogBlock(section, boom, player, trackModel)
        } else {
            MusicModelImpl(requireArguments().getInt(KEY_OWNER), null, null, boom, player, trackModel)
        }
        model.addListener(this)
        savedInstanceState?.getBundle(KEY_STATE)?.let { model.restoreState(it) }
        // When a restore already brought tracks back, no new request is made.
        if (model.tracks == null) model.load()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val context = inflater.context
        val list = ListView(context)
        list.id = R.id.music_list
        items = ArrayAdapter<Any>(context, android.R.layout.simple_list_item_1).also { list.adapter = it }
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit
            override fun onScroll(view: AbsListView, first: Int, visible: Int, total: Int) {
                // Asks for more once the last visible row is within 5 of the end. For example,
                // with 40 rows and 10 visible from row 25, 35 >= 35 calls loadMore. total > 0
                // keeps an empty list from asking.
                if (total > 0 && first + visible >= total - 5 && model.hasMore()) model.loadMore()
            }
        })
        title = TextView(context)
        val buttons = LinearLayout(context)
        buttons.addView(button(inflater, R.id.music_play_all, R.string.music_play_all) { model.playAll(context) })
        buttons.addView(button(inflater, R.id.music_refresh, R.string.music_refresh) { model.refresh() })
        // Renders once here, since the model may already hold data from the restore or load in
        // onCreate.
        render()
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            addView(title)
            addView(buttons)
            addView(list)
        }
    }

    private fun button(inflater: LayoutInflater, id: Int, text: Int, action: () -> Unit) = Button(inflater.context).apply {
        this.id = id
        setText(text)
        setOnClickListener { action() }
    }

    private fun render() {
        val tracks = model.tracks
        // With no tracks, the title shows the model's error message; otherwise it shows the
        // model's title.
        title?.text = if (tracks == null) model.errorMessage else model.getTitle(requireContext())
        items?.run {
            // The adapter is refilled in full, playlists first and then tracks, so any change
            // redraws every row.
            clear()
            addAll(model.playlists)
            addAll(tracks.orEmpty())
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBundle(KEY_STATE, model.saveState())
    }

    override fun onDestroyView() {
        // The listener stays registered until onDestroy, so callbacks between the two find these
        // null and only the model's state changes.
        title = null
        items = null
        super.onDestroyView()
    }

    override fun onDestroy() {
        model.removeListener(this)
        model.stop()
        model.destroy()
        super.onDestroy()
    }

    /**
     * Every event, success or error, re-renders from the model; the event's own arguments are not
     * used.
     */
    override fun onLoaded(model: MusicModel, error: VKApiExecutionException?) = render()
    override fun onMoreLoaded(model: MusicModel, tracks: List<MusicTrack>?, error: VKApiExecutionException?) = render()
    override fun onPlaylistAdded(model: MusicModel, playlist: Playlist) = render()
    override fun onPlaylistFollowChanged(model: MusicModel, playlist: Playlist, followed: Boolean) = render()
    override fun onPlaylistRemoved(model: MusicModel, playlist: Playlist) = render()
    override fun onPlaylistUpdated(model: MusicModel, playlist: Playlist) = render()
    override fun onTrackAdded(model: MusicTrackModel, track: MusicTrack?, error: VKApiExecutionException?, fromPlayer: Boolean) = render()
    override fun onTrackRemoved(model: MusicTrackModel, track: MusicTrack?, error: VKApiExecutionException?, fromPlayer: Boolean) = render()

    /** Opens the page of the owner [ownerId] (negative for a group), or of the catalog block [section]. */
    class Builder private constructor() : Navigator(MusicFragment::class.java) {
        constructor(ownerId: Int) : this() {
            args.putInt(KEY_OWNER, ownerId)
        }

        constructor(section: Section) : this() {
            args.putSerializable(KEY_SECTION, section)
        }
    }

    private companion object {
        /**
         * Builder puts either this key or KEY_SECTION, never both.
         */
        const val KEY_OWNER = "owner_id"
        const val KEY_SECTION = "section"
        const val KEY_STATE = "model"
    }
}
