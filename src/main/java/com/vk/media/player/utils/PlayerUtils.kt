package com.vk.media.player.utils

import java.util.concurrent.atomic.AtomicBoolean

/** Flags shared by the app's players. */
class PlayerUtils {

    /** Set when playback failed and no lower quality was left to take. */
    val fallbackFlag = AtomicBoolean(false)

    companion object {
        val instance = PlayerUtils()
    }
}
