package com.vk.im.engine.models.users

/** A user; a flagged one is out of date and is to be fetched again. */
class User(val id: Int, val name: String, private val flagged: Boolean = false) {
    fun isFlagged(): Boolean = flagged
}
