package com.vk.im.engine.models.contacts

import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.Profile

/** A contact from the phone book. */
class Contact(id: Int, val name: String) : Profile(id, MemberType.CONTACT) {
    override fun name(): String = name
}
