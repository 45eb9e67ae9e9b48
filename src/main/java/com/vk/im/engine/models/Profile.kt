package com.vk.im.engine.models

import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.engine.models.users.UserSex

/** What a profile is of; a user and a group are members (a group's member id is minus its id). */
enum class MemberType { USER, GROUP, CONTACT, EMAIL }

/** A user's, group's, contact's or email's profile: its [id] among its [type], its [avatar] and [sex]. */
abstract class Profile(val id: Int, val type: MemberType, val avatar: ImageList? = null, val sex: UserSex = UserSex.UNKNOWN) {
    abstract fun name(): String

    fun name(case: UserNameCase): CharSequence = name()

    fun displayName(case: UserNameCase): String = name(case).toString()

    fun sex(): UserSex = sex

    open fun isVerified(): Boolean = false

    /** Whether it is online, and when it was last ([lastSeen], ms; 0: unknown); only a user tells. */
    open val online: Boolean get() = false
    open val lastSeen: Long get() = 0
}
