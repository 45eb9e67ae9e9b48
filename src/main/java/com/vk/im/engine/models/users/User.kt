package com.vk.im.engine.models.users

import com.vk.im.engine.models.Profile

/** A user; a flagged one is to be fetched again. Online, last seen (ms), sex, verified: from answers only, not stored. */
class User @JvmOverloads constructor(val id: Int, val name: String, private val flagged: Boolean = false, val online: Boolean = false, val lastSeen: Long = 0,
    private val sex: UserSex? = null, private val verified: Boolean = false) : Profile {
    fun isFlagged(): Boolean = flagged

    override fun name(case: UserNameCase): CharSequence = name

    override fun sex(): UserSex? = sex

    override fun isVerified(): Boolean = verified
}

/** The grammatical case a name is shown in. */
enum class UserNameCase { NOM }

enum class UserSex { FEMALE, MALE }
