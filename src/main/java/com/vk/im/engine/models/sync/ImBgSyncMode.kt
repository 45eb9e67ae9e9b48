package com.vk.im.engine.models.sync

/** How the messenger syncs in the background: everything, or only what notifications need. */
enum class ImBgSyncMode {
    FULL,
    LIGHT;

    companion object {
        fun fromString(name: String): ImBgSyncMode? = values().firstOrNull { it.name == name }
    }
}
