/*
 * Forwards every toolbar menu item click to the screen contract, if one is present, and always
 * reports the click as handled.
 */
package com.vk.music.podcasts.page.toolbar

import android.view.MenuItem
import android.view.View
import com.vk.music.podcasts.page.PodcastScreenContract

internal class MenuItemClickListener(
    private val contract: PodcastScreenContract?,
    rootView: View
) : MenuItem.OnMenuItemClickListener {

    override fun onMenuItemClick(menuItem: MenuItem): Boolean {
        contract?.onToolbarMenuClick()
        return true
    }
}
