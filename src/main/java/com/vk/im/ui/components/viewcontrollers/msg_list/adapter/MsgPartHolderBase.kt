package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Profile
import com.vk.im.engine.models.Sticker
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.dialogs.BubbleColors
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.NestedMsg
import com.vk.im.ui.views.msg.MsgPartRowsView
import com.vk.im.ui.views.msg.WithTime
import com.vk.im.ui.views.sticker.StickerAnimationState
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The holder of one part of a message in the list: [create] makes its view, [bind] fills it from a part's args (the
 * fields first, then the bind hooks), [setBubbleColors] paints it. Parts are written in two naming forms of the hooks
 * (onCreateView / createView, onBind / bindArgs / bindView, onBubbleColorsChanged / bindColors / applyBubbleColors):
 * each hook's default hands on to the next form.
 */
abstract class MsgPartHolderBase<T : Attach> {
    var msg: Msg? = null
    var nestedMsg: NestedMsg? = null
    var attach: T? = null
    var callback: Callback? = null
    var currentArgs: MsgPartHolderBindArgs? = null

    /** The corner radius (px) of the part's images. */
    var corners: Int = 0

    fun create(inflater: LayoutInflater, parent: ViewGroup): View = createView(inflater, parent)

    @Suppress("UNCHECKED_CAST")
    fun bind(args: MsgPartHolderBindArgs) {
        msg = args.msg
        nestedMsg = args.nestedMsg
        attach = args.attach as T?
        callback = args.callback
        currentArgs = args
        onBind(args)
    }

    fun setBubbleColors(colors: BubbleColors) = onBubbleColorsChanged(colors)

    open fun createView(inflater: LayoutInflater, parent: ViewGroup): View = onCreateView(inflater, parent)

    open fun onCreateView(inflater: LayoutInflater, root: ViewGroup): View = throw UnsupportedOperationException()

    open fun onBind(args: MsgPartHolderBindArgs) = bindArgs(args)

    open fun bindArgs(args: MsgPartHolderBindArgs) = bindView(args)

    open fun bindView(args: MsgPartHolderBindArgs) {}

    open fun onBubbleColorsChanged(colors: BubbleColors) = bindColors(colors)

    open fun bindColors(colors: BubbleColors) = applyBubbleColors(colors)

    open fun applyBubbleColors(colors: BubbleColors) {}

    /** A profile the part may show changed. */
    open fun onProfileUpdated(profile: Profile) {}

    open fun setAnimationState(state: StickerAnimationState) {}

    /** The attachment [localId] uploads: [progress] of [max]. */
    open fun updateUploadProgress(localId: Int, progress: Int, max: Int) {}

    open fun setUploadProgress(progress: Int) {}

    /** The upload of the attachment [localId] failed. */
    open fun setUploadError(localId: Int) {}

    /** The upload of the attachment [localId] is done. */
    open fun setUploadState(localId: Int) {}

    /** Shows the message's time of day. */
    protected fun bindTime(args: MsgPartHolderBindArgs, view: TextView) {
        view.text = formatTime(args)
    }

    protected fun bindTime(args: MsgPartHolderBindArgs, view: WithTime) = view.setTimeText(formatTime(args))

    private fun formatTime(args: MsgPartHolderBindArgs) = SimpleDateFormat("HH:mm", Locale.getDefault()).format(Date(args.msg.time))

    protected fun applyBubbleColors(view: MsgPartRowsView, colors: BubbleColors) = view.setColors(colors.text, colors.time)

    /** What the parts report: clicks on them, members and stickers. */
    interface Callback {
        fun onAttachClick(msg: Msg, nestedMsg: NestedMsg?, attach: Attach)
        fun onAttachLongClick(msg: Msg, nestedMsg: NestedMsg?, attach: Attach)
        fun onAttachUploadClick(msg: Msg, nestedMsg: NestedMsg?, attach: Attach)
        fun onMsgClick(localId: Int)
        fun onMsgLongClick(localId: Int)
        fun onMemberClick(member: Member)
        fun onStickerUpdate(msg: Msg, sticker: Sticker)
        fun onStoryClick(msg: Msg, nestedMsg: NestedMsg?, attach: AttachStory)
        fun onStoryLongClick(msg: Msg, nestedMsg: NestedMsg?, attach: AttachStory)
        fun onStoryLoaderClick(msg: Msg, nestedMsg: NestedMsg?, attach: AttachStory)
    }
}
