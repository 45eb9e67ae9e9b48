package com.vk.music.common

import android.preference.PreferenceManager
import com.vk.api.audio.AudioAction
import com.vk.core.extensions.subscribeQuietly
import com.vk.core.util.AppContextHolder
import com.vk.dto.music.MusicTrack

/** The owners (the user, their groups as negative ids) whose status shows the track playing; kept in the settings. */
class MusicOwnersModel {

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context)

    fun selectedOwnerIds(): Collection<Int> = prefs.getStringSet(KEY, emptySet())!!.map { it.toInt() }

    /** Keeps [ids] and sets [track] on their status (audio.setBroadcast); none: the broadcast ends. */
    fun saveSelection(ids: ArrayList<Int>, track: MusicTrack?) {
        prefs.edit().putStringSet(KEY, ids.map { it.toString() }.toSet()).apply()
        AudioAction("audio.setBroadcast", "audio" to (track?.A1() ?: ""), "target_ids" to ids.joinToString(",")).toUiObservable().subscribeQuietly()
    }

    private companion object {
        const val KEY = "music_broadcast_owners"
    }
}
