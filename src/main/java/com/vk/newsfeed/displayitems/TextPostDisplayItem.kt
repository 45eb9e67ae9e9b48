package com.vk.newsfeed.displayitems

import com.vk.dto.newsfeed.entries.NewsEntry
import com.vtosters.lite.ui.posts.PostDisplayItem

/** An entry's text. A long one is collapsible: cut until the user opens it, as the entry's text options say. */
class TextPostDisplayItem(entry: NewsEntry, val text: String) : PostDisplayItem(entry, TYPE_TEXT) {

    var isCollapsible = text.length > COLLAPSED_LENGTH
        private set

    fun setCollapsible(collapsible: Boolean) {
        isCollapsible = collapsible
    }

    companion object {
        /** How much of a collapsed text shows. */
        const val COLLAPSED_LENGTH = 300
    }
}
