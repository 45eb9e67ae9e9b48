package com.vk.im.ui.formatters

import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesInfo

/** The name a mention of a member shows. */
object MentionNameFormatter {
    private val names = DisplayNameFormatter()

    fun format(member: Member, profiles: ProfilesInfo): String = names.format(member, profiles.toSimpleInfo())
}
