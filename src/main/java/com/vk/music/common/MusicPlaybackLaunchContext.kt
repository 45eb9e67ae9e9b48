package com.vk.music.common

import java.io.Serializable

/** Where playback was started from (a source tag and the page's id, title and owner), with flags. */
class MusicPlaybackLaunchContext private constructor(
    val source: String,
    val id: String = "",
    val title: String = "",
    val flags: Int = 0,
    val ownerId: Int = 0,
    val ownerName: String? = null
) : Serializable {

    fun withFlag(flag: Int) = MusicPlaybackLaunchContext(source, id, title, flags or flag, ownerId, ownerName)

    fun withOwner(ownerId: Int, ownerName: String?) = MusicPlaybackLaunchContext(source, id, title, flags, ownerId, ownerName)

    companion object {
        @JvmField val NONE = MusicPlaybackLaunchContext("none")
        @JvmField val MY_MUSIC = MusicPlaybackLaunchContext("my_music")
        @JvmField val USER_MUSIC = MusicPlaybackLaunchContext("user_music")
        @JvmField val GROUP_MUSIC = MusicPlaybackLaunchContext("group_music")
        @JvmField val STORY_MUSIC_SELECTOR = MusicPlaybackLaunchContext("story_music_selector")

        @JvmStatic
        fun create(source: String?, id: String, title: String?) = MusicPlaybackLaunchContext(source ?: "", id, title ?: "")

        /** A context whose source is the numeric source code [source]. */
        @JvmStatic
        fun create(source: Int) = MusicPlaybackLaunchContext(source.toString())

        /** Where playback or a video was opened from, for the statistics. */
        @JvmStatic
        fun getReferrer(context: MusicPlaybackLaunchContext) = context.source
    }
}
