/*
 * Turns one display item of an entry into a single text row, with an options label at its end.
 * Each bind first stores the item through the base holder. It then resets the label's visibility
 * and both click listeners before it picks the text by the item's kind, so a reused row keeps
 * nothing from its last item. A collapsed text binds itself again after a tap, which runs the same
 * path with the entry's text options now open.
 */
package com.vk.newsfeed.holders

import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.vk.core.util.Screen
import com.vk.core.util.TimeUtils
import com.vk.dto.common.Attachment
import com.vk.dto.newsfeed.entries.Post
import com.vk.extensions.setVisible
import com.vk.newsfeed.contracts.EntriesListView
import com.vk.newsfeed.displayitems.TextPostDisplayItem
import com.vtosters.lite.R
import com.vtosters.lite.attachments.ArticleAttachment
import com.vtosters.lite.attachments.AudioAttachment
import com.vtosters.lite.attachments.MarketAttachment
import com.vtosters.lite.attachments.PodcastAttachment
import com.vtosters.lite.attachments.VideoAttachment
import com.vk.dto.attachments.SnippetAttachment
import com.vtosters.lite.ui.posts.PostDisplayItem

/**
 * A row of an entry shown as plain text: the header (author and date, and the options), the text (a collapsed one
 * opens in full on a tap), an attachment, or the post it reposts. A tap opens the entry (the reposted one, in
 * repost).
 */
class EntryPartHolder(parent: ViewGroup) : BaseNewsEntryHolder(LinearLayout(parent.context)) {

    private val text = TextView(parent.context)
    private val options = TextView(parent.context)

    init {
        // itemView is the LinearLayout passed to the base constructor, so this cast holds.
        val row = itemView as LinearLayout
        row.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        row.setPadding(Screen.dp(16), Screen.dp(8), Screen.dp(16), Screen.dp(8))
        // A width of zero with a weight of 1 lets the text fill whatever width the options label
        // leaves.
        row.addView(text, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        options.setText(R.string.newsfeed_options)
        options.id = R.id.entry_options
        row.addView(options)
    }

    override fun bind(item: PostDisplayItem, view: EntriesListView?, callback: NewsEntryHolderCallback?) {
        super.bind(item, view, callback)
        val post = item.entry as? Post
        // Only a header that asks for options shows the label. Every other kind of row hides it,
        // which matters when a header's row is reused for another kind.
        options.setVisible(item is PostDisplayItem.Header && item.showOptions)
        options.setOnClickListener { callback?.onOptionsClick(options, item.entry) }
        // A repost row opens the reposted entry and any other row opens the entry itself. A
        // collapsed text replaces this listener below.
        itemView.setOnClickListener { if (item.viewType == PostDisplayItem.TYPE_REPOST) view?.openEntryInRepost(item.entry) else view?.openEntry(item.entry) }
        text.text = when (item) {
            is PostDisplayItem.Header -> if (post == null) "" else "${post.getOwner().getName().orEmpty()} · ${TimeUtils.formatTime(post.date)}"
            is TextPostDisplayItem -> {
                // Both conditions must hold: the item counts as collapsible (longer than 300
                // characters unless set otherwise), and the entry's options still say collapsed. A
                // null post or null options shows the full text.
                if (item.isCollapsible && post?.getTextOptions()?.isCollapsed == true) {
                    itemView.setOnClickListener {
                        // The flag is kept on the entry, not on the row, so the text stays open
                        // when the row is bound again later.
                        post.getTextOptions().isCollapsed = false
                        // Binding again takes the full-text branch and puts back the usual
                        // open-entry listener.
                        bind(item, view, callback)
                    }
                    // For example, a 1000-character text shows its first 300 characters followed
                    // by an ellipsis.
                    item.text.take(TextPostDisplayItem.COLLAPSED_LENGTH) + "…"
                } else {
                    item.text
                }
            }
            is PostDisplayItem.AttachmentItem -> describe(item.attachment)
            else -> post?.repost?.let { "${itemView.context.getString(R.string.newsfeed_repost)} ${it.getOwner().getName().orEmpty()}: ${it.text}" }
        }
    }

    /**
     * An attachment of an unknown kind gives an empty text. Audio shows only its label, with no
     * title.
     */
    private fun describe(attachment: Attachment): String {
        val context = itemView.context
        return when (attachment) {
            is VideoAttachment -> context.getString(R.string.attach_video, attachment.video.title)
            is SnippetAttachment -> context.getString(R.string.attach_link, attachment.title, attachment.link.getUrl())
            is ArticleAttachment -> context.getString(R.string.attach_article, attachment.getArticle().title)
            is MarketAttachment -> context.getString(R.string.attach_good, attachment.good.title)
            is PodcastAttachment -> context.getString(R.string.attach_podcast, attachment.getEpisode().title)
            is AudioAttachment -> context.getString(R.string.attach_audio)
            else -> ""
        }
    }
}
