/*
 * Shows a member's online mark only when their user entry says online.
 */
package com.vk.im.ui.views

import android.widget.ImageView
import com.vk.extensions.setVisible
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesSimpleInfo

object OnlineExt {
    /**
     * A missing entry hides it.
     */
    fun setOnlineIndicator(view: ImageView, member: Member, info: ProfilesSimpleInfo) = view.setVisible(info.users[member.id]?.online == true)
}
