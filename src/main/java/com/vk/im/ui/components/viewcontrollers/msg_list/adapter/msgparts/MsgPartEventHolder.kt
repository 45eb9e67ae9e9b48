/*
 * Shows an event attachment as a snippet with an image, a one-line title, a one-line time
 * subtitle, a caption and the message time. createView inflates the snippet, sets a rounded
 * placeholder image, and sends clicks and long clicks to the callback with the current message,
 * nested message and attachment. bindColors and bindArgs then fill that view, so createView must
 * come first.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.extensions.setOnClick
import com.vk.core.util.getDimenFromAttr
import com.vk.core.util.TimeUtils
import com.vk.im.engine.models.attaches.AttachEvent
import com.vk.im.engine.models.dialogs.BubbleColors
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBase
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBindArgs
import com.vk.im.ui.drawables.RoundCornerColorDrawable
import com.vk.im.ui.views.msg.MsgPartSnippetView

class MsgPartEventHolder : MsgPartHolderBase<AttachEvent>() {
    private lateinit var context: Context
    private lateinit var snippetView: MsgPartSnippetView

    /**
     * Turns milliseconds into whole seconds by truncating division, for example 90_500 becomes 90;
     * the result holds only while the seconds fit in Int range.
     */
    private fun Long.toSeconds() = (this / 1000).toInt()

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        context = parent.context
        val res = context.resources
        snippetView = inflater.inflate(R.layout.vkim_msg_part_event, parent, false) as MsgPartSnippetView
        snippetView.setImagePlaceholder(
            RoundCornerColorDrawable(
                res.getColor(R.color.vkim_msg_part_placeholder),
                context.getDimenFromAttr(R.attr.im_msg_part_corner_radius_small)
            )
        )
        snippetView.setOnClick {
            callback?.onAttachClick(msg!!, nestedMsg, attach!!)
        }
        snippetView.setOnLongClickListener {
            callback?.onAttachLongClick(msg!!, nestedMsg, attach!!)
            // The long click is always consumed, even when no callback is set.
            true
        }
        return snippetView
    }

    override fun bindColors(colors: BubbleColors) {
        applyBubbleColors(snippetView, colors)
    }

    override fun bindArgs(args: MsgPartHolderBindArgs) {
        // When attach is null, nothing is rebound, so the views keep whatever the previous bind
        // left in them.
        attach?.let { event ->
            snippetView.setImage(null, event.image)
            snippetView.setTitleText(event.title, 1)

            // A time of zero or less gives a null subtitle; for example, 3_600_000 ms is formatted
            // as 3600 seconds.
            val timeText = if (event.time > 0) TimeUtils.formatTime(event.time.toSeconds()) else null
            snippetView.setSubtitleText(timeText, 1)

            snippetView.setCaptionText(event.caption)
            bindTime(args, snippetView)
        }
    }
}
