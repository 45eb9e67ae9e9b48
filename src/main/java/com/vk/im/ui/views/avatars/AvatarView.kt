package com.vk.im.ui.views.avatars

import android.content.Context
import android.util.AttributeSet
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.ui.R
import com.vk.im.ui.views.FrescoImageView

/** A member's avatar: the picture of their profile, a placeholder when it has none. */
class AvatarView(context: Context, attrs: AttributeSet?) : FrescoImageView(context, attrs) {
    init {
        placeholder = context.getDrawable(R.drawable.vkim_avatar_placeholder)
    }

    fun bind(member: Member, profiles: ProfilesSimpleInfo) = setRemoteImage(profiles.findProfile(member)?.avatar ?: ImageList())
}
