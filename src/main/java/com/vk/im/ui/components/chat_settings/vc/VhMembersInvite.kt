/*
 * View holder for the invite-members row. The whole item view is clickable and forwards taps to
 * callback.onInviteMembersClick, with no per-item data used.
 */
package com.vk.im.ui.components.chat_settings.vc

import android.view.ViewGroup
import androidx.annotation.UiThread
import com.vk.extensions.setOnClick
import com.vk.im.ui.R

/**
 * ViewHolder для приглашения участников
 */
@UiThread
class VhMembersInvite(val callback: AdapterCallback, parent: ViewGroup)
    : VhBase<ListItems.MembersInviteItem>(R.layout.vkim_chat_settings_members_invite, parent) {

    init {
        itemView.setOnClick { callback.onInviteMembersClick() }
    }
}
