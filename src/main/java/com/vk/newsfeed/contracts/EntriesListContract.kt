package com.vk.newsfeed.contracts

import android.content.res.Configuration
import android.os.Bundle
import com.vk.core.fragments.FragmentImpl
import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.libvideo.autoplay.AutoPlay
import com.vk.lists.ListDataSet
import com.vtosters.lite.ui.posts.PostDisplayItem

/** The presenter of a list of entries (see EntriesListFragment, its view). */
interface EntriesListContract {
    /** The rows the list shows. */
    fun getItems(): ListDataSet<PostDisplayItem>

    /** Where the list's entries are opened from, told to the screens they open. */
    fun getReferrer(): String?
    fun getRef(): String?
    fun isFaveActionShown(): Boolean
    fun isEntryActionsEnabled(entry: NewsEntry): Boolean
    fun isIgnoreActionShown(): Boolean

    /** Carries out the entry's option [action] (see NewsEntryActionsMenuBuilder). */
    fun onItemAction(view: EntriesListView, action: Int, entry: NewsEntry)
    fun onConfigurationChanged(newConfig: Configuration)
    fun onDestroy()
    fun onDestroyView()
    fun onPause(fragment: FragmentImpl)
    fun onResume(fragment: FragmentImpl)
    fun onNavigationClick(fragment: FragmentImpl)

    /** The screen's view is made: [args] are its arguments; the list starts loading. */
    fun init(args: Bundle?)
    fun onScrolled(dx: Int, dy: Int)
    fun onBackPressed(): Boolean
    fun getAutoPlay(position: Int): AutoPlay
}
