package com.vk.im.ui.views.avatars

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Profile
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.ui.R
import com.vk.im.ui.formatters.DisplayNameFormatter

/** A peer's picture: the models hold no photos, so it is a placeholder, described by the peer's name. */
class AvatarView(context: Context, attrs: AttributeSet? = null) : AppCompatImageView(context, attrs) {
    private val names = DisplayNameFormatter()

    init {
        setImageResource(R.drawable.vkim_avatar_placeholder)
    }

    fun bindDialog(peer: Dialog, info: ProfilesSimpleInfo) {
        contentDescription = names.format(peer, info)
    }

    fun bind(member: Member, info: ProfilesSimpleInfo) {
        contentDescription = names.format(member, info)
    }

    fun bindProfile(profile: Profile?) {
        contentDescription = profile?.displayName(UserNameCase.NOM)
    }
}
