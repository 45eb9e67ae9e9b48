/*
 * Shows one found message in a search list and wires the row click to the callback. It fills the
 * time, body text, title and avatar, plus a hint line for forwarded or reply content. The divider
 * and hint show only when the matched content differs from the message itself. When isResultFromIt
 * is set, the title and avatar describe the message's sender; otherwise they describe the dialog,
 * and the casper icon may be shown with a theme tint. Holders are made through create, which
 * inflates the item layout without attaching it.
 */
package com.vk.im.ui.components.msg_search.vc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import com.vk.extensions.setOnClick
import com.vk.extensions.setTint
import com.vk.extensions.setVisible
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.NestedMsg
import com.vk.im.engine.models.messages.WithUserContent
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.engine.models.users.UserSex
import com.vk.im.ui.R
import com.vk.im.ui.formatters.DisplayNameFormatter
import com.vk.im.ui.formatters.MsgDateFormatter
import com.vk.im.ui.themes.DialogThemesExt
import com.vk.im.ui.views.adapter_delegate.ListItemViewHolder
import com.vk.im.ui.views.avatars.AvatarView

class VhMsgSearch private constructor(
    view: View,
    private val callback: VcCallback
) : ListItemViewHolder<FoundMsgModel>(view) {

    private val avatar: AvatarView = view.findViewById(R.id.vkim_avatar)
    private val title: TextView = view.findViewById(R.id.vkim_title)
    private val divider: View = view.findViewById(R.id.vkim_fwd_divider)
    private val fwdHint: TextView = view.findViewById(R.id.vkim_fwd_hint)
    private val msgBodyView: TextView = view.findViewById(R.id.vkim_msg_text)
    private val time: TextView = view.findViewById(R.id.vkim_time)
    private val casperView: AppCompatImageView = view.findViewById(R.id.casper_icon)
    private val dateFormatter: MsgDateFormatter = MsgDateFormatter(context)
    private val nameFormatter = DisplayNameFormatter("...")
    /**
     * Reused across binds to avoid allocations; emptied at the start of every bindContent call.
     */
    private val nameBuilder = StringBuilder()
    private val timeBuffer = StringBuffer()

    override fun bind(models: FoundMsgModel) {
        // The listener is set again on each bind so it uses the current model; adapterPosition is
        // read when the click happens, not at bind time.
        itemView.setOnClick {
            val msgId = models.msg().msgId()
            callback.onMsgClick(models.dialog(), msgId, adapterPosition)
        }

        bindContent(
            dialog = models.dialog(),
            msg = models.msg(),
            info = models.profiles(),
            body = models.body(),
            content = models.content(),
            isResultFromIt = models.isResultFromIt()
        )
    }

    private fun bindContent(
        dialog: Dialog,
        msg: Msg,
        info: ProfilesSimpleInfo,
        body: CharSequence,
        content: WithUserContent,
        isResultFromIt: Boolean
    ) {
        // Hidden when content equals msg, meaning the match is in the message itself; nested
        // content shows both views.
        divider.setVisible(content != msg)
        fwdHint.setVisible(content != msg)
        // Only forwarded and reply content get a real hint; any other content falls back to an
        // ellipsis.
        val fwdHintText = when {
            content is NestedMsg && content.nestedType() == NestedMsg.Type.FWD -> {
                // Uses the sender of the outer message that carries the forward, looked up in the
                // profile info.
                val fwdFromId = msg.from
                val fwdFrom = info.findProfile(fwdFromId)
                // A missing profile gives an ellipsis name and a null sex, and a null sex takes
                // the male string.
                val fwdFromName = fwdFrom?.displayName(UserNameCase.NOM) ?: "…"
                val fwdFromSex = fwdFrom?.sex()
                if (fwdFromSex == UserSex.FEMALE) {
                    context.getString(R.string.vkim_search_msg_hint_fwd_female, fwdFromName)
                } else {
                    context.getString(R.string.vkim_search_msg_hint_fwd_male, fwdFromName)
                }
            }
            content is NestedMsg && content.nestedType() == NestedMsg.Type.REPLY -> {
                context.getString(R.string.vkim_search_msg_hint_reply)
            }
            else -> "…"
        }
        fwdHint.text = fwdHintText
        msgBodyView.text = body

        // Both buffers are reused between rows, so they must be emptied first or the previous
        // row's name and time would stay in front of the new text.
        nameBuilder.clear()
        timeBuffer.setLength(0)
        dateFormatter.formatTime(time = msg.time, destination = timeBuffer)
        time.text = timeBuffer
        // Sender mode shows the member name of msg.from and the avatar of msg.senderPeer(); dialog
        // mode shows the dialog name and dialog avatar.
        if (isResultFromIt) {
            nameFormatter.appendMemberName(peerId = msg.from, info = info, dest = nameBuilder)
            title.text = nameBuilder
            avatar.bindProfile(info[msg.senderPeer()])
        } else {
            // Format title
            nameFormatter.appendDialogName(peer = dialog, info = info, dest = nameBuilder)
            title.text = nameBuilder

            // Format avatar
            avatar.bindDialog(peer = dialog, info = info)
        }

        // The icon is set in both branches because recycled holders would otherwise keep a
        // previous row's icon; sender mode never shows it.
        if (!isResultFromIt && dialog.isCasper()) {
            casperView.setVisible(true)
            casperView.setTint(DialogThemesExt.casperIconTint(dialog.themeId()))
        } else {
            casperView.setVisible(false)
        }
    }

    companion object factory {
        fun create(inflater: LayoutInflater, group: ViewGroup, callback: VcCallback): VhMsgSearch {
            // attachToRoot is false because the list attaches the view itself; the group only
            // supplies layout params.
            val view = inflater.inflate(R.layout.vkim_msg_search_msg, group, false)
            return VhMsgSearch(view, callback)
        }
    }
}
