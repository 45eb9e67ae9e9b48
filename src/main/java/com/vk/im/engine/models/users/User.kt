package com.vk.im.engine.models.users

import com.vk.im.engine.models.ImageList
import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.Profile

/**
 * A user; a flagged one is out of date and is to be fetched again. Verified: from answers only, not stored.
 */
class User @JvmOverloads constructor(id: Int, val name: String, private val flagged: Boolean = false, avatar: ImageList? = null,
    sex: UserSex = UserSex.UNKNOWN, override val online: Boolean = false, override val lastSeen: Long = 0, private val verified: Boolean = false) :
    Profile(id, MemberType.USER, avatar, sex) {
    fun isFlagged(): Boolean = flagged

    override fun name(): String = name

    override fun isVerified(): Boolean = verified
}
