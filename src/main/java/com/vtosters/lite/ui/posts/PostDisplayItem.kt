package com.vtosters.lite.ui.posts

import com.vk.dto.common.Attachment
import com.vk.dto.newsfeed.entries.NewsEntry

/**
 * One row of an entry in a list: its header, its text, one of its attachments, the post it reposts, or the bar to
 * comment it ([viewType], one of the TYPE_ values).
 */
open class PostDisplayItem(val entry: NewsEntry, val viewType: Int) {

    /** The header: the author and date, with the entry's options when [showOptions]. */
    class Header(entry: NewsEntry, val showOptions: Boolean) : PostDisplayItem(entry, TYPE_HEADER)

    class AttachmentItem(entry: NewsEntry, val attachment: Attachment) : PostDisplayItem(entry, TYPE_ATTACHMENT)

    companion object {
        const val TYPE_HEADER = 1
        const val TYPE_TEXT = 2
        const val TYPE_ATTACHMENT = 3
        const val TYPE_REPOST = 4
        const val TYPE_WRITE_BAR = 5
    }
}
