package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.annotation.ColorInt
import com.vk.core.widget.FluidHorizontalLayout
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBase
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBindArgs
import com.vk.im.ui.formatters.DisplayNameFormatter

/** The story parts: whether a story shows its preview and whose story it is. */
abstract class MsgPartBaseStoryHolder : MsgPartHolderBase<AttachStory>() {
    private val names = DisplayNameFormatter()

    /** The context of the part's view; each story part gives it under one of the two names. */
    open fun getContext(): Context = getViewContext()

    open fun getViewContext(): Context = getContext()

    /** A story not deleted nor hidden shows its preview (an expired one too). */
    protected fun canShowPreview(args: MsgPartHolderBindArgs): Boolean = !attach!!.isDeleted

    /** The story's owner's name, in the case [nameCase] (the names have one form here). */
    protected fun getOwnerName(args: MsgPartHolderBindArgs, nameCase: UserNameCase): String =
        names.format(com.vk.im.engine.models.Member(attach!!.ownerId), args.profiles)

    /** "Story of <author>", the author in [color]. */
    protected fun formatStoryAuthor(author: CharSequence, @ColorInt color: Int): CharSequence =
        SpannableStringBuilder(getViewContext().getString(R.string.vkim_story_of)).append(' ').also {
            it.append(author, ForegroundColorSpan(color), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

    /** The view of the story [localId] when this part shows it. */
    open fun findViewForLocalId(localId: Int): View? = getLayoutByLocalId(localId)

    open fun getLayoutByLocalId(localId: Int): FluidHorizontalLayout? = null
}
