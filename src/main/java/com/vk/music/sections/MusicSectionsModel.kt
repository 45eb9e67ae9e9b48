package com.vk.music.sections

import android.os.Bundle
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.dto.common.data.VKList
import com.vk.dto.music.MusicTrack
import com.vk.dto.music.Section
import com.vk.music.common.BoomModel
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.model.v.MusicTrackModelImpl
import com.vk.music.player.PlayerModel
import io.reactivex.Observable
import java.io.Serializable

/** The music catalog's sections, read by pages, and the playing of their tracks. */
interface MusicSectionsModel {
    val launchContext: MusicPlaybackLaunchContext
    val playerModel: PlayerModel
    val boomModel: BoomModel
    val trackModel: MusicTrackModelImpl
    var errorMessage: String?
    val sections: ArrayList<Section>?
    val hasNextPage: Boolean

    fun loadSections()
    fun loadMore()
    fun reset()
    fun handleSectionPause()
    fun onActivate()
    fun onDestroy()
    fun restoreState(savedState: Bundle)
    fun saveState(): Bundle
    fun playSectionTrack(section: Section, track: MusicTrack, allowSectionPause: Boolean)
    fun dispatchSectionEvent(section: Section, payload: Any?)
    fun addListener(listener: Listener)
    fun removeListener(listener: Listener)

    /** The user touched the sections' view; nothing follows from it here. */
    fun onUserInteraction() = Unit

    interface Listener {
        fun onSectionsLoaded(model: MusicSectionsModel)
        fun onSectionsLoadError(model: MusicSectionsModel, e: VKApiExecutionException) = onSectionsLoadingFailed(model, e)
        fun onSectionsLoadingFailed(model: MusicSectionsModel, e: VKApiExecutionException) = Unit
        fun onMoreSectionsLoaded(model: MusicSectionsModel)
        fun onMoreSectionsLoadError(model: MusicSectionsModel, e: VKApiExecutionException) = onMoreSectionsLoadingFailed(model, e)
        fun onMoreSectionsLoadingFailed(model: MusicSectionsModel, e: VKApiExecutionException) = Unit
        fun onSectionPause() = Unit
        fun onSectionEvent(section: Section, payload: Any?) = Unit
    }
}

// The names the sections' view uses for the model's members.
fun MusicSectionsModel.getPlayerModel() = playerModel
fun MusicSectionsModel.getSections() = sections
fun MusicSectionsModel.getTrackModel() = trackModel
fun MusicSectionsModel.getError() = errorMessage
fun MusicSectionsModel.hasMore() = hasNextPage
fun MusicSectionsModel.load() = loadSections()
fun MusicSectionsModel.refresh() = reset()

/** Reads a page of sections: from the cursor [nextFrom] (null: the first page), [pageSize] of them (0: the server's). */
interface MusicSectionsRequester {
    fun requestSections(launchContext: MusicPlaybackLaunchContext, nextFrom: String?, pageSize: Int): Observable<VKList<Section>>
}

/** The sections read so far and the cursor of the next page, as the model keeps them across a restart. */
class MusicSectionsModelDataContainer : Serializable {
    var sections: ArrayList<Section>? = null
    var nextFrom: String? = null
}

/** The sections' view for the recommendations. */
class RecommendedMusicSectionsContainer(context: android.content.Context, model: MusicSectionsModel, compact: Boolean) :
    MusicSectionsContainer(context, model, compact)
