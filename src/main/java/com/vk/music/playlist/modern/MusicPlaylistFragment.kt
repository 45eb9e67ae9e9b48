/*
 * Reads the playlist from its arguments and loads its tracks, by owner and album id, into a plain
 * list adapter. On a tap, it hands the player every track loaded so far, starting with the tapped
 * one. The load is disposed when the view goes.
 */
package com.vk.music.playlist.modern

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.vk.api.audio.AudioGet
import com.vk.core.fragments.FragmentImpl
import com.vk.dto.music.MusicTrack
import com.vk.dto.music.Playlist
import com.vk.log.L
import com.vk.music.common.Music
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.navigation.Navigator
import com.vtosters.lite.R
import io.reactivex.disposables.Disposable

/** A playlist's (an album's) page: its title and tracks; a tap plays them from that track. */
class MusicPlaylistFragment : FragmentImpl() {

    private var request: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Throws if the fragment was opened without Builder, which is what puts the playlist
        // there.
        val playlist = requireArguments().getParcelable<Playlist>(KEY_PLAYLIST)!!
        val tracks = ArrayAdapter<MusicTrack>(inflater.context, android.R.layout.simple_list_item_1)
        val list = ListView(inflater.context)
        list.id = R.id.music_list
        list.adapter = tracks
        list.setOnItemClickListener { _, _, position, _ ->
            val all = (0 until tracks.count).map { tracks.getItem(it)!! }
            // The launch context id joins the owner and playlist ids: owner 5 and playlist 12 give
            // 5_12.
            val context = MusicPlaybackLaunchContext.create("playlist", "${playlist.ownerId}_${playlist.id}", playlist.title)
            // restart is true, so the tapped track starts again even if it is the one playing.
            Music.Components.playerProvider().get().play(all[position], all, true, context)
        }
        request = AudioGet(playlist.ownerId).param("album_id", playlist.id).toUiObservable().subscribe({ tracks.addAll(it) }, { L.error(it) })
        return LinearLayout(inflater.context).apply {
            orientation = LinearLayout.VERTICAL
            addView(TextView(inflater.context).apply { text = playlist.title })
            addView(list)
        }
    }

    override fun onDestroyView() {
        // Disposing with the view stops a late result from filling an adapter whose list is gone.
        request?.dispose()
        super.onDestroyView()
    }

    class Builder(playlist: Playlist) : Navigator(MusicPlaylistFragment::class.java) {
        init {
            args.putParcelable(KEY_PLAYLIST, playlist)
        }

        fun show(activity: Activity) = open(activity)
    }

    private companion object {
        const val KEY_PLAYLIST = "playlist"
    }
}
