package com.vk.im.engine.models

/** A member of the messenger: a user (id > 0) or a group (id < 0); the engine's own is the signed-in account. */
data class Member(val id: Int = 0) {
    fun hasId(id: Int): Boolean = this.id == id
}
