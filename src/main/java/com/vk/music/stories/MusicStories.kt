package com.vk.music.stories

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.vk.catalog2.core.CatalogConfiguration
import com.vk.catalog2.core.CatalogEntryPointParams
import com.vk.core.dialogs.bottomsheet.modal.CustomisableModalBottomSheet
import com.vk.core.dialogs.bottomsheet.modal.controllers.BaseModalBottomSheetController
import com.vk.core.dialogs.bottomsheet.modal.controllers.SearchToolbarModalBottomSheetController
import com.vk.dto.music.MusicTrack
import com.vk.log.L
import com.vk.music.common.MusicPlaybackLaunchContext

/** The story picker's catalog: the user's tracks, and a search. */
class MusicStoriesCatalogConfiguration : CatalogConfiguration

/** Plays one track at a time as a preview in the story picker, apart from the app's player. */
class MusicStoriesPlayerModel {

    private var media: MediaPlayer? = null
    private var prepared = false
    private var playing = false
    var currentTrack: MusicTrack? = null
        private set

    fun isPlaying() = playing

    fun pause() {
        if (playing && prepared) media?.pause()
        playing = false
    }

    fun stop() {
        media?.release()
        media = null
        prepared = false
        playing = false
        currentTrack = null
    }

    /** Plays [track] from its start, or pauses or resumes it when it is the one previewed. */
    @Suppress("UNUSED_PARAMETER")
    fun togglePlay(track: MusicTrack, tracks: List<MusicTrack>?, context: MusicPlaybackLaunchContext) {
        when {
            track != currentTrack -> {
                stop()
                currentTrack = track
                playing = true
                media = MediaPlayer().apply {
                    setOnPreparedListener {
                        prepared = true
                        if (playing) it.start()
                    }
                    setOnCompletionListener { playing = false }
                    try {
                        setDataSource(track.url)
                        prepareAsync()
                    } catch (e: Exception) {
                        L.error("Can't play $track", e)
                        stop()
                    }
                }
            }
            playing -> pause()
            else -> {
                playing = true
                if (prepared) media?.start()
            }
        }
    }
}

/** The story picker's sheet: its toolbar, then the content [onCreate] builds (filling the sheet when [scrollable]); [onApply] then sets up the toolbar. */
class MusicStoriesBottomSheetController(
    private val onCreate: (Context, ViewGroup) -> View,
    private val onApply: (SearchToolbarModalBottomSheetController) -> Unit,
    private val scrollable: Boolean
) : BaseModalBottomSheetController() {

    var params: CatalogEntryPointParams? = null
        private set

    fun setEntryPointParams(params: CatalogEntryPointParams) {
        this.params = params
    }

    override fun createContent(sheet: CustomisableModalBottomSheet, container: ViewGroup) {
        val toolbar = SearchToolbarModalBottomSheetController(sheet.context)
        container.addView(toolbar.view)
        val height = if (scrollable) 0 else ViewGroup.LayoutParams.WRAP_CONTENT
        container.addView(onCreate(sheet.context, container), LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height, if (scrollable) 1f else 0f))
        onApply(toolbar)
    }
}

/** The story picker's sheet opens at two thirds of the activity's height. */
class MusicStoryBottomSheetBehavior(activity: Activity) : BottomSheetBehavior<View>() {
    init {
        peekHeight = activity.resources.displayMetrics.heightPixels * 2 / 3
    }
}
