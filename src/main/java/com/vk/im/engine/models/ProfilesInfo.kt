package com.vk.im.engine.models

/** Profiles read by the engine. */
class ProfilesInfo(private val info: ProfilesSimpleInfo) {
    fun toSimpleInfo(): ProfilesSimpleInfo = info
}
