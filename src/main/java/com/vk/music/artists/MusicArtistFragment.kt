/*
 * Builds an artist's page from the name and launch context that Builder puts in the fragment's
 * arguments. onCreateView sets the name as the header title and hands that title to
 * MusicAppBarOffsetHelper so it moves with the app bar. It then starts an AudioSearch whose
 * results fill the list; a tap plays the tapped track with all loaded tracks as the queue. The
 * search's subscription is kept in request and disposed in onDestroyView.
 */
package com.vk.music.artists

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import com.google.android.material.appbar.AppBarLayout
import com.vk.api.audio.AudioSearch
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.Screen
import com.vk.dto.music.MusicTrack
import com.vk.log.L
import com.vk.music.common.Music
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.navigation.Navigator
import com.vtosters.lite.R
import io.reactivex.disposables.Disposable

/** An artist's page: a header with the artist's name that moves with the app bar, and the artist's tracks (a tap plays them). */
class MusicArtistFragment : FragmentImpl() {

    /**
     * Set in onCreateView; stays null until the first view is made.
     */
    private var request: Disposable? = null
    lateinit var headerHelper: MusicAppBarOffsetHelper

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.music_artist_page, container, false)
        // Both arguments are put only by Builder; without them, the !! or the cast throws.
        val artist = requireArguments().getString(KEY_ARTIST)!!
        val context = requireArguments().getSerializable(KEY_CONTEXT) as MusicPlaybackLaunchContext
        val title = view.findViewById<TextView>(R.id.title)
        title.text = artist
        headerHelper = MusicAppBarOffsetHelper(inflater.context, Screen.dp(HEADER_DP), listOf(title))
        headerHelper.configureAppBar(view.findViewById<AppBarLayout>(R.id.app_bar))
        val list = view.findViewById<ListView>(R.id.music_list)
        list.isNestedScrollingEnabled = true
        val tracks = ArrayAdapter<MusicTrack>(inflater.context, android.R.layout.simple_list_item_1)
        list.adapter = tracks
        list.setOnItemClickListener { _, _, position, _ ->
            val all = (0 until tracks.count).map { tracks.getItem(it)!! }
            // The queue is rebuilt from the adapter at tap time, so it holds whatever the search
            // has added so far. For example, tapping row 3 of 40 rows plays all[3] with those 40
            // tracks as the queue.
            Music.Components.playerProvider().get().play(all[position], all, true, context)
        }
        // Each emitted list is appended to the adapter; an error is only logged, so the list keeps
        // what it had.
        request = AudioSearch(artist, true, 100).toUiObservable().subscribe({ tracks.addAll(it) }, { L.error(it) })
        return view
    }

    override fun onDestroyView() {
        // Disposed because the search's callback writes into this view's adapter.
        request?.dispose()
        super.onDestroyView()
    }

    class Builder(artist: String, context: MusicPlaybackLaunchContext) : Navigator(MusicArtistFragment::class.java) {
        init {
            args.putString(KEY_ARTIST, artist)
            args.putSerializable(KEY_CONTEXT, context)
        }
    }

    private companion object {
        const val KEY_ARTIST = "artist"
        const val KEY_CONTEXT = "context"
        /** The header's height (music_artist_page). */
        const val HEADER_DP = 200
    }
}
