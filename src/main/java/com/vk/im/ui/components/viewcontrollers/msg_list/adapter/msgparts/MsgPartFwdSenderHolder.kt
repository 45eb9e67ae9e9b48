/*
 * Shows the header of a forwarded message: the author's avatar, display name and forward time. The
 * private constructor forces creation through Factory.create, which inflates the layout once, and
 * the child views are found in property initializers, so createView only returns that root.
 * bindArgs saves the author for root clicks and fills all three views. onProfileUpdated redraws
 * only the avatar and name, and only when the changed profile is the nested message's author. The
 * two StringBuilders are reused on every bind.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.vk.core.extensions.setOnClick
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Profile
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.dialogs.BubbleColors
import com.vk.im.ui.R
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBase
import com.vk.im.ui.components.viewcontrollers.msg_list.adapter.MsgPartHolderBindArgs
import com.vk.im.ui.formatters.DisplayNameFormatter
import com.vk.im.ui.formatters.MsgFwdTimeFormatter
import com.vk.im.ui.views.avatars.AvatarView

class MsgPartFwdSenderHolder private constructor(private val rootView: View) : MsgPartHolderBase<Attach>() {
    companion object Factory {
        fun create(inflater: LayoutInflater, parent: ViewGroup): MsgPartFwdSenderHolder {
            val rootView = inflater.inflate(R.layout.vkim_msg_part_fwd_sender, parent, false)
            return MsgPartFwdSenderHolder(rootView)
        }
    }

    private val avatarView: AvatarView = rootView.findViewById(R.id.avatar)
    private val titleView: TextView = rootView.findViewById(R.id.title)
    private val subtitleView: TextView = rootView.findViewById(R.id.subtitle)

    private val displayNameFormatter = DisplayNameFormatter()

    private val titleBuilder = StringBuilder()

    private val fwdTimeFormatter = MsgFwdTimeFormatter(rootView.context)
    private val subtitleBuilder = StringBuilder()

    /**
     * Set in bindArgs and read by the root click listener; while it is null, clicks are ignored.
     */
    private var sender: Member? = null

    init {
        rootView.setOnClick {
            sender?.let { s -> callback?.onMemberClick(s) }
        }
    }

    private fun bindAvatar(args: MsgPartHolderBindArgs) {
        avatarView.bind(args.nestedMsg.from, args.profiles)
    }

    private fun bindTitle(args: MsgPartHolderBindArgs) {
        // The builder is emptied first so that text from an earlier bind cannot stay in it.
        titleBuilder.setLength(0)
        displayNameFormatter.format(args.nestedMsg.from, args.profiles, titleBuilder)
        titleView.text = titleBuilder
    }

    private fun bindSubtitle(args: MsgPartHolderBindArgs) {
        val nestedMsg = args.nestedMsg
        subtitleBuilder.setLength(0)
        fwdTimeFormatter.format(nestedMsg.time, subtitleBuilder)
        subtitleView.text = subtitleBuilder
    }

    override fun onProfileUpdated(profile: Profile) {
        // Before the first bind, currentArgs is null and profile updates are ignored.
        currentArgs?.let { args ->
            if (args.nestedMsg.isFrom(profile.type, profile.id)) {
                bindAvatar(args)
                bindTitle(args)
            }
        }
    }

    /**
     * Returns the same pre-inflated root every time and ignores the inflater and parent passed in.
     */
    override fun createView(inflater: LayoutInflater, parent: ViewGroup) = rootView

    override fun bindColors(colors: BubbleColors) {
        titleView.setTextColor(colors.senderName)
        subtitleView.setTextColor(colors.text)
    }

    override fun bindArgs(args: MsgPartHolderBindArgs) {
        sender = args.nestedMsg.from
        bindAvatar(args)
        bindTitle(args)
        bindSubtitle(args)
    }
}
