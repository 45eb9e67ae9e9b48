package com.vk.im.ui.formatters

import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.users.User

/** Names of members and dialogs, from the profiles the engine read; [unknownName] for one not read. */
class DisplayNameFormatter @JvmOverloads constructor(private val unknownName: String = "\u2026") {
    fun format(member: Member, profiles: ProfilesSimpleInfo): String = profiles.findProfile(member)?.name() ?: unknownName

    fun format(member: Member, profiles: ProfilesSimpleInfo, out: StringBuilder) {
        out.append(format(member, profiles))
    }

    /** The user's name; none for a user not read. */
    fun format(user: User?): CharSequence = user?.name.orEmpty()

    /** A chat's title, else its peer's name. */
    fun format(dialog: Dialog, profiles: ProfilesSimpleInfo): String = dialog.title ?: format(Member(dialog.id), profiles)

    fun appendMemberName(peerId: Member, info: ProfilesSimpleInfo, dest: StringBuilder) {
        dest.append(format(peerId, info))
    }

    fun appendDialogName(peer: Dialog, info: ProfilesSimpleInfo, dest: StringBuilder) {
        dest.append(format(peer, info))
    }
}
