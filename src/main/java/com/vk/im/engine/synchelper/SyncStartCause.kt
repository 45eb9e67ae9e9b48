package com.vk.im.engine.synchelper

/** Why another app asks for the background sync. */
enum class SyncStartCause {
    APP_START,
    PUSH;

    companion object {
        fun fromString(name: String): SyncStartCause? = values().firstOrNull { it.name == name }
    }
}
