package com.vk.core.ui.themes

import android.content.Context
import com.vk.core.util.AppContextHolder

/** The new design's switch: a setting of the app, off unless set. */
object MilkshakeHelper {

    @JvmStatic
    fun isEnabled(): Boolean =
        AppContextHolder.context.getSharedPreferences("settings", Context.MODE_PRIVATE).getBoolean("milkshake", false)
}
