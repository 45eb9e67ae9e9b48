package com.vk.im.engine.models.groups

import com.vk.im.engine.models.Profile
import com.vk.im.engine.models.users.UserNameCase

class Group(val id: Int, val name: String) : Profile {
    override fun name(case: UserNameCase): CharSequence = name
}
