package com.vk.newsfeed

import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.dto.newsfeed.entries.Post
import com.vk.newsfeed.displayitems.TextPostDisplayItem
import com.vtosters.lite.ui.posts.PostDisplayContext
import com.vtosters.lite.ui.posts.PostDisplayItem

/** Splits an entry into the rows a list shows. */
object PostDisplayItemsBuilder {

    /**
     * The rows of [entry] as [context] shows them: the header, the text, each attachment, the reposted post and,
     * [withWriteBar], the bar to comment it. [entryType] and [ref] tell the list the entry comes from.
     */
    @JvmStatic
    fun build(entry: NewsEntry, context: PostDisplayContext, entryType: String, ref: String, withWriteBar: Boolean): List<PostDisplayItem> {
        val items = ArrayList<PostDisplayItem>()
        items.add(PostDisplayItem.Header(entry, context.showOptions))
        if (entry is Post) {
            if (entry.text.isNotEmpty()) items.add(TextPostDisplayItem(entry, entry.text))
            entry.attachments.forEach { items.add(PostDisplayItem.AttachmentItem(entry, it)) }
            if (entry.repost != null) items.add(PostDisplayItem(entry, PostDisplayItem.TYPE_REPOST))
            if (withWriteBar) items.add(PostDisplayItem(entry, PostDisplayItem.TYPE_WRITE_BAR))
        }
        return items
    }
}
