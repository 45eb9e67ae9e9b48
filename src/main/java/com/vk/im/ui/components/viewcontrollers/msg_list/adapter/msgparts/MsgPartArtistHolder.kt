/*
 * Binds an artist attachment into a snippet view: the name with emoji replaced, the artist image,
 * and a fixed subtitle. onCreateView must run before onBind or onBubbleColorsChanged, because it
 * sets the lateinit view and emoji fields. Taps and long presses pass msg, nestedMsg and attach to
 * the callback.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.vk.emoji.Emoji
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.attaches.AttachArtist
import com.vk.im.engine.models.dialogs.BubbleColors
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBase
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBindArgs
import com.vk.im.ui.views.msg.MsgPartSnippetView

class MsgPartArtistHolder : MsgPartHolderBase<AttachArtist>() {
    private lateinit var view: MsgPartSnippetView

    private lateinit var emoji: Emoji

    override fun onCreateView(inflater: LayoutInflater, root: ViewGroup): View {
        emoji = Emoji.instance()
        view = inflater.inflate(R.layout.vkim_msg_part_artist, root, false) as MsgPartSnippetView
        view.setOnClickListener { callback?.onAttachClick(msg!!, nestedMsg, attach!!) }
        view.setOnLongClickListener {
            // The long press is reported as consumed only when a callback is set; otherwise false
            // lets it pass on.
            callback?.let { it.onAttachLongClick(msg!!, nestedMsg, attach!!); true } ?: false
        }
        return view
    }

    override fun onBubbleColorsChanged(colors: BubbleColors) {
        applyBubbleColors(view, colors)
    }

    override fun onBind(args: MsgPartHolderBindArgs) {
        callback = args.callback
        msg = args.msg
        nestedMsg = args.nestedMsg
        attach = args.attach as AttachArtist
        val attach = this.attach
        if (attach != null) {
            view.setTitleText(emoji.replaceEmoji(attach.name()), 1)
            if (!attach.isBlocked) {
                view.setImage(null, attach.image)
            } else {
                view.setImage(null, ImageList())
            }
        }
        // The subtitle is the same resource string for every artist, whether blocked or not.
        view.setSubtitleText(view.context.getString(R.string.vkim_msg_list_artist_desc), 1)
        bindTime(args, view)
    }
}
