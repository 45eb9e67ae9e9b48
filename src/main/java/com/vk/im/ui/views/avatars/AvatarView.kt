/*
 * Binds avatars of members and profiles through FrescoImageView's remote images, and uses the
 * formatted name as the view's spoken description.
 */
package com.vk.im.ui.views.avatars

import android.content.Context
import android.util.AttributeSet
import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.Profile
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.ui.R
import com.vk.im.ui.formatters.DisplayNameFormatter
import com.vk.im.ui.views.FrescoImageView

/** A peer's avatar: the picture of their profile (a placeholder when it has none), described by their name. */
class AvatarView(context: Context, attrs: AttributeSet? = null) : FrescoImageView(context, attrs) {
    private val names = DisplayNameFormatter()

    init {
        // The placeholder is set before any bind, so an empty view shows it.
        placeholder = context.getDrawable(R.drawable.vkim_avatar_placeholder)
    }

    fun bind(member: Member, profiles: ProfilesSimpleInfo) {
        // An empty ImageList replaces the old sources, so load starts again from the placeholder.
        setRemoteImage(profiles.findProfile(member)?.avatar ?: ImageList())
        contentDescription = names.format(member, profiles)
    }

    fun bindDialog(peer: Dialog, info: ProfilesSimpleInfo) {
        // Only the description changes here; the image stays as it was.
        contentDescription = names.format(peer, info)
    }

    fun bindProfile(profile: Profile?) {
        setRemoteImage(profile?.avatar ?: ImageList())
        // A null profile gives a null description.
        contentDescription = profile?.displayName(UserNameCase.NOM)
    }
}
