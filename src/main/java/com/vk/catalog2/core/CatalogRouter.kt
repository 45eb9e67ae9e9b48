package com.vk.catalog2.core

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.vk.catalog2.core.api.dto.CatalogFilterData
import com.vk.catalog2.core.util.CatalogOnClickListener
import com.vk.core.serialize.Serializer
import com.vk.dto.common.actions.ActionOpenUrl
import com.vk.music.stories.MusicStoriesPlayerModel

/** Where a catalog's links, sections, search and filters lead. */
abstract class CatalogRouter {
    abstract fun openUrl(context: Context?, url: ActionOpenUrl?, info: String?)
    abstract fun openSection(context: Context?, ref: String?, title: String?)
    abstract fun openSearch(context: Context?, configuration: CatalogConfiguration?, prefilledQuery: String?, searchHint: String?)
    abstract fun openFilters(context: Context?, filters: List<CatalogFilterData>?, filtersUpdateListener: ((String) -> Unit)?)
    abstract fun serializeTo(serializer: Serializer?)
}

/** What a catalog shows. */
interface CatalogConfiguration

/** A catalog's screen: its activity, its referrer, where its links lead, who hears its taps, and the player of its previews. */
class CatalogEntryPointParams(
    val activity: Activity,
    val ref: String,
    val router: CatalogRouter,
    val arguments: Bundle?,
    val clickListener: CatalogOnClickListener,
    val playerModel: MusicStoriesPlayerModel
)
