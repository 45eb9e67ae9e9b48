/*
 * Shows a story attachment from a nested message through two sibling views in one layout: an
 * icon-and-two-row view when canShowPreview allows it, or an expired-story snippet otherwise.
 * onBind runs the base bind, makes that choice, fills the chosen view and sets both visibilities
 * so only that one shows. findViewForLocalId repeats the same canShowPreview check on currentArgs,
 * so callers get the view the current bind made visible. Clicks and long clicks go to the shared
 * callback with the bound message and attach.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.core.util.resolveColor
import com.vk.extensions.onClick
import com.vk.extensions.onLongClick
import com.vk.extensions.setVisible
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.dialogs.BubbleColors
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBindArgs
import com.vk.im.ui.views.msg.MsgPartExpiredStorySnippet
import com.vk.im.ui.views.msg.MsgPartIconTwoRowView

/**
 * Ui holder for [AttachStory] that is contained in nested msg.
 */
class MsgPartNestedStoryHolder : MsgPartBaseStoryHolder() {
    private lateinit var view: View
    private lateinit var availableStoryView: MsgPartIconTwoRowView
    private lateinit var expiredStoryView: MsgPartExpiredStorySnippet

    /**
     * The author's name is taken in the genitive case and formatted with the theme's secondary
     * text color.
     */
    private fun bindExpiredStory(args: MsgPartHolderBindArgs) {
        val authorName = getOwnerName(args, UserNameCase.GEN)
        expiredStoryView.setText(
                formatStoryAuthor(authorName, getViewContext().resolveColor(R.attr.text_secondary)))
    }

    private fun bindAvailableStory(args: MsgPartHolderBindArgs) {
        // The author's name in the nominative case is the title, and a generic single-story string
        // is the subtitle.
        availableStoryView.setTitleText(getOwnerName(args, UserNameCase.NOM))
        availableStoryView.setSubtitleText(view.context.getString(R.string.vkim_msg_story_single))
    }

    /**
     * Gives the base class the inflated view's context, so it is valid only after onCreateView.
     */
    override fun getViewContext(): Context {
        return view.context
    }

    override fun onCreateView(inflater: LayoutInflater, parent: ViewGroup): View {
        val view = inflater.inflate(R.layout.vkim_msg_part_nested_story, parent, false)
        this.view = view
        expiredStoryView = view.findViewById<MsgPartExpiredStorySnippet>(R.id.expired_story_view)
        availableStoryView = view.findViewById<MsgPartIconTwoRowView>(R.id.available_story_view)
        view.onClick {
            // The `!!` assumes a message and attach are bound when the view is clicked.
            callback?.onAttachClick(msg!!, nestedMsg, attach!!)
        }
        // Long click is consumed only when a callback is attached
        view.onLongClick {
            if (callback != null) {
                callback?.onAttachLongClick(msg!!, nestedMsg, attach!!)
                true
            } else {
                false
            }
        }
        return view
    }

    /**
     * Returns null when no attach is bound, when its localId differs or when currentArgs is null.
     * Otherwise it returns the available view's icon or the whole expired snippet.
     */
    override fun findViewForLocalId(localId: Int): View? {
        val attach = this.attach
        return if (attach != null && attach.localId == localId) {
            currentArgs?.let {
                if (canShowPreview(it)) {
                    availableStoryView.iconView
                } else {
                    expiredStoryView
                }
            }
        } else {
            null
        }
    }

    override fun onBind(args: MsgPartHolderBindArgs) {
        super.onBind(args)
        val hasAccess = canShowPreview(args)

        if (hasAccess) {
            bindAvailableStory(args)
        } else {
            bindExpiredStory(args)
        }
        // Both visibilities are set on every bind, so a view left visible by an earlier bind is
        // hidden again.
        expiredStoryView.setVisible(!hasAccess)
        availableStoryView.setVisible(hasAccess)
    }

    /**
     * Bubble colors are applied only to the available-story view. The expired snippet keeps its
     * own styling.
     */
    override fun applyBubbleColors(colors: BubbleColors) {
        applyBubbleColors(availableStoryView, colors)
    }
}
