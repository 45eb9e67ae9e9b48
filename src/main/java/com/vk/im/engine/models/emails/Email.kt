/*
 * A profile of type EMAIL whose shown name is its address.
 */
package com.vk.im.engine.models.emails

import com.vk.im.engine.models.MemberType
import com.vk.im.engine.models.Profile

class Email(id: Int, val address: String) : Profile(id, MemberType.EMAIL) {
    override fun name(): String = address
}
