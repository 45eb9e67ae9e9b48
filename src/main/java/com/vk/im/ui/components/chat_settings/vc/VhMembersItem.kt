/*
 * Renders one member row in the chat settings list and passes row and kick clicks to the adapter
 * callback. The holder looks up its views and creates its formatters once. Each bind then fills
 * the row from a MemberItem and stores the member in a field that the click handlers read when a
 * click happens. The subtitle shows either the invitation time or an online status, depending on
 * the member's invited flag.
 */
package com.vk.im.ui.components.chat_settings.vc

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.UiThread
import com.vk.core.formatters.OnlineFormatter
import com.vk.extensions.setOnClick
import com.vk.extensions.show
import com.vk.im.engine.models.dialogs.DialogMember
import com.vk.im.ui.R
import com.vk.im.ui.formatters.DialogTimeFormatter
import com.vk.im.ui.formatters.DisplayNameFormatter
import com.vk.im.ui.formatters.OnlineFormatterExt
import com.vk.im.ui.views.OnlineExt
import com.vk.im.ui.views.avatars.AvatarView

@UiThread
class VhMembersItem(
    val adapterCallback: AdapterCallback,
    parent: ViewGroup
) : VhBase<ListItems.MemberItem>(
    R.layout.vkim_chat_settings_members_item,
    parent
) {
    private val avatarView = itemView.findViewById<AvatarView>(R.id.avatar)
    private val onlineView = itemView.findViewById<ImageView>(R.id.online)
    private val titleView = itemView.findViewById<TextView>(R.id.title)
    private val subtitleView = itemView.findViewById<TextView>(R.id.subtitle)
    private val kickView = itemView.findViewById<View>(R.id.kick)
    private val displayNameFormatter = DisplayNameFormatter()
    private val onlineFormatter = OnlineFormatter(context)
    private val dialogTimeFormatter = DialogTimeFormatter(context)
    private val inviteTimeBuffer = StringBuffer()
    /**
     * Starts as an empty DialogMember, so a click before the first bind still passes a non-null
     * value.
     */
    private var member = DialogMember()

    init {
        // The listeners are registered once. Because they read the field at click time, rebinding
        // the holder changes which member they report without registering them again.
        itemView.setOnClick {
            adapterCallback.onMemberClick(member)
        }
        kickView.setOnClick {
            adapterCallback.onKickClick(member)
        }
    }

    override fun bind(item: ListItems.MemberItem) {
        val member = item.member
        val info = item.profiles
        this.member = member
        avatarView.bind(member.member, info)
        OnlineExt.setOnlineIndicator(onlineView, member.member, info)
        titleView.text = displayNameFormatter.format(member.member, info)
        // Kick button also cancels a pending invitation
        kickView.visibility = if (member.canKick || member.isInvited) {
            View.VISIBLE
        } else View.GONE

        if (item.member.isInvited) {
            // The buffer is reused across binds, so it is cleared first; otherwise the new time
            // would be appended to the previous row's text.
            inviteTimeBuffer.setLength(0)
            // This is needed because a reused holder may have had the subtitle hidden by the else
            // branch in an earlier bind.
            subtitleView.show()
            dialogTimeFormatter.formatDialogTime(item.member.inviteTime, inviteTimeBuffer)
            subtitleView.text = context.getString(R.string.vkim_chat_invite_time, inviteTimeBuffer)
        } else {
            val text = OnlineFormatterExt.format(onlineFormatter, member, info)
            // A blank status hides the subtitle instead of leaving an empty line.
            subtitleView.visibility = if (text.isBlank()) View.GONE else View.VISIBLE
            subtitleView.text = text
        }
    }
}
