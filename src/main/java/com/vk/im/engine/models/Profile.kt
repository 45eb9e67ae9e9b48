package com.vk.im.engine.models

import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.engine.models.users.UserSex

/** Whom a dialog or a message names: a user or a group. */
interface Profile {
    fun name(case: UserNameCase): CharSequence

    fun displayName(case: UserNameCase): String = name(case).toString()

    fun sex(): UserSex? = null

    fun isVerified(): Boolean = false
}
