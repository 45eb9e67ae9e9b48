/*
 * Renders a message part that has no attachment content as one text view that also shows the
 * message time. Taps and long taps on that view go to the holder's callback with the bound
 * message's local id. createView must run before bindColors or bindArgs, because both use the
 * lateinit text view.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.dialogs.BubbleColors
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBase
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBindArgs
import com.vk.im.ui.views.msg.MsgPartTextView
import com.vk.im.ui.views.msg.WithTime

class MsgPartEmptyHolder : MsgPartHolderBase<Attach>() {
    private lateinit var textView: MsgPartTextView

    override fun createView(inflater: LayoutInflater, parent: ViewGroup): View {
        textView = inflater.inflate(R.layout.vkim_msg_part_empty, parent, false) as MsgPartTextView
        textView.setOnClickListener {
            // The non-null assertion throws if the view is clicked before any message is bound.
            callback?.onMsgClick(msg!!.localId)
        }
        textView.setOnLongClickListener {
            callback?.onMsgLongClick(msg!!.localId)
            // The long click counts as handled only when a callback exists; otherwise the view's
            // default long-press handling continues.
            callback != null
        }
        return textView
    }

    override fun bindColors(colors: BubbleColors) {
        textView.setTextColor(colors.text)
        textView.setTimeTextColor(colors.time)
    }

    override fun bindArgs(args: MsgPartHolderBindArgs) {
        // This cast fails at runtime unless MsgPartTextView implements WithTime.
        bindTime(args, textView as WithTime)
    }
}
