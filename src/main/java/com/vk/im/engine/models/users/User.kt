package com.vk.im.engine.models.users

import com.vk.im.engine.models.Profile

/**
 * A user; a flagged one is out of date and is to be fetched again. Whether they are [online], when they were last
 * (ms), their sex and whether they are verified come with the server's answers (the storage keeps none of them).
 */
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
