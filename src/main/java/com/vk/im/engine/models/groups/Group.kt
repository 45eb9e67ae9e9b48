/*
 * A profile of type GROUP whose shown name is the group's name.
 */
package com.vk.im.engine.models.groups

import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.Profile

class Group(id: Int, val name: String) : Profile(id, MemberType.GROUP) {
    override fun name(): String = name
}
