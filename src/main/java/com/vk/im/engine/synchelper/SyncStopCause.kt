package com.vk.im.engine.synchelper

/** Why the background sync stops. */
enum class SyncStopCause {
    APP_STOP,
    LOGOUT;

    companion object {
        fun fromString(name: String): SyncStopCause? = values().firstOrNull { it.name == name }
    }
}
