/*
 * Lists the current user's playlists and finishes with the tapped one as the activity result. The
 * request is sent when the view is created and disposed with it. The playlist whose id the builder
 * stored is left out of the list.
 */
package com.vk.music.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import com.vk.api.audio.AudioGetPlaylists
import com.vk.api.base.ApiCallback
import com.vk.api.base.ApiUtils
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.bridges.AuthBridge
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.ToastUtils
import com.vk.dto.common.data.VKList
import com.vk.dto.music.MusicTrack
import com.vk.dto.music.Playlist
import com.vk.music.playlist.PlaylistsModel
import com.vk.navigation.Navigator
import io.reactivex.disposables.Disposable

/** Picks one of the user's playlists: the screen ends with it as the result (RESULT_OK, extra "result"). */
class PlaylistsFragment : FragmentImpl() {

    private var request: Disposable? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val list = ListView(inflater.context)
        val items = ArrayAdapter<Playlist>(inflater.context, android.R.layout.simple_list_item_1)
        list.adapter = items
        // The tapped adapter item goes into the result as a Parcelable, and then the screen
        // closes.
        list.setOnItemClickListener { _, _, position, _ ->
            requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("result", items.getItem(position) as Parcelable))
            finish()
        }
        request = AudioGetPlaylists(AuthBridge.get().currentUserId()).withCallback(object : ApiCallback<VKList<Playlist>> {
            // With no arguments at all the comparison is against null, so nothing is excluded.
            // With arguments but no stored id, getLong yields 0, so only a playlist with id 0 is
            // dropped.
            override fun onSuccess(result: VKList<Playlist>) = items.addAll(result.filter { it.playlistId() != arguments?.getLong(KEY_PLAYLIST) })
            override fun onError(error: VKApiExecutionException) = ToastUtils.showToast(ApiUtils.getErrorMessage(inflater.context, error))
        }).execute()
        return list
    }

    override fun onDestroyView() {
        // Disposes the pending request along with the view it would have filled.
        request?.dispose()
        super.onDestroyView()
    }

    /** Picks a playlist for [setTracks] other than the one [setPlaylistId] names. */
    class Builder : Navigator(PlaylistsFragment::class.java) {
        /**
         * A null id is stored as DEFAULT_PLAYLIST_ID, so the list then leaves out that playlist.
         */
        fun setPlaylistId(id: Long?) = apply { args.putLong(KEY_PLAYLIST, id ?: PlaylistsModel.DEFAULT_PLAYLIST_ID) }
        fun setTracks(tracks: ArrayList<MusicTrack>) = apply { args.putParcelableArrayList("tracks", tracks) }
        fun setSelectMode(select: Boolean) = apply { args.putBoolean("select", select) }
    }

    private companion object {
        const val KEY_PLAYLIST = "playlist_id"
    }
}
