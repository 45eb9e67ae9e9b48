/*
 * Shows a sticker attach inside a message-list item, together with its send time. The root view is
 * inflated once by create and handed to the constructor, which finds the child views and wires
 * click and long-click to the base callback. createView only returns that pre-built root. Each
 * bindView sets the border, sticker, animation and selection filter, then binds the time text and
 * recolours its background by direction and chat type. The time colours captured at init are what
 * incoming binds restore after an outgoing bind has switched the text to white.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.ColorFilter
import android.graphics.drawable.GradientDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.extensions.setOnClick
import com.vk.core.ui.themes.VKThemeHelper
import com.vk.core.util.getColorCompat
import com.vk.core.util.resolveColor
import com.vk.im.engine.models.attaches.AttachSticker
import com.vk.im.engine.models.attaches.AttachStory
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.WithUserContent
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBase
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBindArgs
import com.vk.im.ui.drawables.MsgImagePlaceholderDrawable
import com.vk.im.ui.views.MsgImageSelectionColorFilter
import com.vk.im.ui.views.sticker.ImStickerView
import com.vk.im.ui.views.sticker.StickerAnimationState

class MsgPartStickerHolder(view: View) :
    MsgPartHolderBase<AttachSticker>() {

    companion object {
        /**
         * The view is inflated with attachToRoot false, so the parent supplies layout params but
         * the view is not added to it; the adapter does that.
         */
        fun create(inflater: LayoutInflater, parent: ViewGroup): MsgPartStickerHolder {
            val v = inflater.inflate(R.layout.vkim_msg_part_sticker, parent, false)
            return MsgPartStickerHolder(v)
        }
    }

    private val rootView: View
    private val context: Context
    private val stickerView: ImStickerView
    private val timeView: TextView
    /**
     * This holds the layout's original time colours, taken before any bind changes them, so a
     * reused holder can go back to them.
     */
    private val timeTextColors: ColorStateList

    init {
        rootView = view
        context = rootView.context
        stickerView = rootView.findViewById(R.id.image)
        timeView = rootView.findViewById(R.id.time)
        timeTextColors = timeView.textColors

        stickerView.setPlaceholder(MsgImagePlaceholderDrawable(context))
        stickerView.setOnClick {
            // This relies on bindView having set msg and attach before the user can click.
            callback?.onAttachClick(msg!!, nestedMsg, attach!!)
        }
        stickerView.setOnLongClickListener {
            // The long click counts as handled only when a callback exists; otherwise it returns
            // false and the system treats it as unhandled.
            callback?.let {
                it.onAttachLongClick(msg!!, nestedMsg, attach!!)
                true
            } ?: false
        }
    }

    /**
     * The filter is built only on the first bind that asks for it, then reused by later binds.
     */
    private val selectionColorFilter: ColorFilter by lazy { MsgImageSelectionColorFilter(context) }

    override fun setAnimationState(state: StickerAnimationState) {
        stickerView.setAnimationState(state)
    }

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        // Inflation already happened in create, so the inflater and parent are ignored here.
        return rootView
    }

    override fun bindView(args: MsgPartHolderBindArgs) {
        // Outgoing stickers, and any with forceBorder set, get a border. In every other case the border
        // appears only with a story attach or when VKThemeHelper.isLather() is true.
        val needBorder = if (args.isOutgoing || args.forceBorder) {
            true
        } else {
            val hasStory = (args.msg as? WithUserContent)?.hasAttachOfType(AttachStory::class.java) ?: false
            hasStory || VKThemeHelper.isLather()
        }
        stickerView.withBorder = needBorder
        stickerView.setAnimationLoader(args.stickerAnimationLoader)
        // The lambda receives an updated sticker from the view. It is stored back on the attach so
        // later binds use it, and it is passed to the callback with the message.
        stickerView.setSticker(attach?.sticker!!) {
            attach?.sticker = it
            args.callback?.onStickerUpdate(args.msg, it)
        }
        // Null is assigned explicitly so that a recycled holder drops a filter left over from an
        // earlier selected message.
        stickerView.colorFilter = if (args.applyColorFilter) selectionColorFilter else null
        stickerView.setAnimationState(args.stickerAnimationState)
        bindTime(args, timeView)
        updateTimeBackground(args)
    }

    private fun updateTimeBackground(args: MsgPartHolderBindArgs) {
        // Only a GradientDrawable background is recoloured; any other background is left as it is.
        when (val background = timeView.background) {
            is GradientDrawable -> {
                if (args.isOutgoing) {
                    // Outgoing gets a fully opaque contrast background with white text.
                    background.alpha = 255
                    background.color =
                        ColorStateList.valueOf(context.getColorCompat(R.color.vkim_msg_part_time_contrast_bg))
                    timeView.setTextColor(context.getColorCompat(R.color.white))
                } else {
                    background.alpha = 229 // 0.9
                    timeView.setTextColor(timeTextColors)

                    // A group chat picks its background from theme attributes; any other chat uses
                    // im_bg_chat.
                    val isGroupChat = (args.msg as MsgFromUser).isGroupChat
                    if (isGroupChat) {
                        val drawableRes = if (!args.isOutgoing) {
                            R.attr.im_bg_chat
                        } else if (args.msg.isIncoming) {
                            R.attr.im_bubble_incoming
                        } else {
                            R.attr.im_bubble_outgoing
                        }
                        background.color =
                            ColorStateList.valueOf(context.resolveColor(drawableRes))
                    } else {
                        background.color =
                            ColorStateList.valueOf(context.resolveColor(R.attr.im_bg_chat))
                    }
                }
            }
        }
    }
}
