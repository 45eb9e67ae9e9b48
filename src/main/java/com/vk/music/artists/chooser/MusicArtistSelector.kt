/*
 * Splits a track's artist string into names and opens MusicArtistFragment for one of them, asking
 * with a dialog only when there are several.
 */
package com.vk.music.artists.chooser

import android.app.Activity
import com.vk.core.dialogs.alert.VkAlertDialog
import com.vk.dto.music.MusicTrack
import com.vk.music.artists.MusicArtistFragment
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vtosters.lite.R

/** Opens the page of the track's artist; a track of several artists first asks which. */
object MusicArtistSelector {

    @JvmStatic
    fun show(activity: Activity, track: MusicTrack, context: MusicPlaybackLaunchContext) {
        // All separators apply together, so "A feat. B & C" gives A, B and C; blank pieces are
        // dropped, and a null artist gives no names, so nothing opens.
        val artists = track.artist.orEmpty().split(", ", " feat. ", " & ").map { it.trim() }.filter { it.isNotEmpty() }
        when (artists.size) {
            0 -> Unit
            1 -> MusicArtistFragment.Builder(artists[0], context).open(activity)
            else -> VkAlertDialog.Builder(activity).setTitle(R.string.music_action_artist).setItems(artists.toTypedArray()) { _, which ->
                MusicArtistFragment.Builder(artists[which], context).open(activity)
            }.show()
        }
    }
}
