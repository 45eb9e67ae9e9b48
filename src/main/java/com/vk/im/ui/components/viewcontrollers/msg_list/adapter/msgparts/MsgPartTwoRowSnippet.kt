/*
 * Renders a wall-post or poll attach as a two-row snippet: an icon, a title row, a subtitle row
 * and the time. createView inflates the view, caches the fallback subtitle and wires clicks to the
 * base callback. It must run before bindView or bindColors, because both use the lateinit view.
 * bindView fills the title rows first, then the icon, then the time.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.graphics.drawable.Drawable
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.util.getDrawableCompat
import com.vk.emoji.Emoji
import com.vk.extensions.onClick
import com.vk.extensions.onLongClick
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachPoll
import com.vk.im.engine.models.attaches.AttachWall
import com.vk.im.engine.models.dialogs.BubbleColors
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBase
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBindArgs
import com.vk.im.ui.formatters.MentionStrip
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView

/**
 * Двухстрочный сниппет вложения: запись на стене или опрос
 */
class MsgPartTwoRowSnippet : MsgPartHolderBase<Attach>() {

    private lateinit var snippetView: MsgPartIconTwoRowView
    /**
     * This is shown as the second row when the attach has no title text.
     */
    private var defaultSubtitle: String? = null

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        val resources = parent.context.resources
        snippetView = inflater.inflate(R.layout.vkim_msg_part_snippet, parent, false) as MsgPartIconTwoRowView
        // результат не используется
        resources.getString(R.string.vkim_msg_list_wall_title_primary)
        defaultSubtitle = resources.getString(R.string.vkim_msg_list_wall_title_secondary)
        snippetView.onClick {
            callback?.onAttachClick(msg!!, nestedMsg, attach!!)
        }
        snippetView.onLongClick {
            // As with other parts, the long click is consumed only when a callback is set.
            if (callback != null) {
                callback?.onAttachLongClick(msg!!, nestedMsg, attach!!)
                true
            } else {
                false
            }
        }
        return snippetView
    }

    override fun bindColors(colors: BubbleColors) {
        applyBubbleColors(snippetView, colors)
    }

    override fun bindView(args: MsgPartHolderBindArgs) {
        bindTitle(args)
        bindIcon(args)
        bindTime(args, snippetView)
    }

    private fun bindIcon(args: MsgPartHolderBindArgs) {
        snippetView.setIcon(getIconDrawable(args))
    }

    private fun bindTitle(args: MsgPartHolderBindArgs) {
        val titleText = getTitleText(args)
        // With an empty title, the type label moves up to the first row and defaultSubtitle fills
        // the second. Attaches of other types return "" from both helpers, so they end up with an
        // empty title and the default subtitle.
        if (TextUtils.isEmpty(titleText)) {
            snippetView.setTitleText(getSubtitleText(args))
            snippetView.setSubtitleText(defaultSubtitle)
        } else {
            // The text is cut before mention stripping, so 250 characters become the first 100.
            // The shown text can be shorter still once mentions are stripped.
            val maxLength = 100
            val formattedText = titleText
                .substring(0, Math.min(titleText.length, maxLength))
                .let { MentionStrip.strip(it) }
                .let { Emoji.instance().replaceEmoji(it) }
            snippetView.setTitleText(formattedText)
            snippetView.setSubtitleText(getSubtitleText(args))
        }
    }

    /**
     * Any type other than wall or poll yields "", which sends bindTitle to its empty-title branch.
     */
    private fun getTitleText(args: MsgPartHolderBindArgs) = when (val attach = args.attach) {
        is AttachWall -> attach.text
        is AttachPoll -> attach.poll.title
        else -> ""
    }

    private fun getSubtitleText(args: MsgPartHolderBindArgs): String {
        val resources = snippetView.resources
        return when (args.attach) {
            is AttachWall -> resources.getString(R.string.vkim_msg_list_wall_title_primary)
            is AttachPoll -> resources.getString(R.string.vkim_msg_list_poll_subtitle)
            else -> ""
        }
    }

    private fun getIconDrawable(args: MsgPartHolderBindArgs): Drawable {
        val context = snippetView.context
        // Every attach that is not a poll gets the wall-post icon.
        return when (args.attach) {
            is AttachPoll -> context.getDrawableCompat(R.drawable.vkim_ic_attach_poll)!!
            else -> context.getDrawableCompat(R.drawable.vkim_ic_attach_wall_post)!!
        }
    }
}
