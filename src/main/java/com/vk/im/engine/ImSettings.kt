package com.vk.im.engine

import android.content.Context
import android.preference.PreferenceManager

/** The messenger's settings: with [AUTOPLAY_DISABLED] on, a clicked audio waits to be played. */
class ImSettings(private val context: Context) {
    fun isAutoPlayDisabled(): Boolean = PreferenceManager.getDefaultSharedPreferences(context).getBoolean(AUTOPLAY_DISABLED, false)

    companion object {
        const val AUTOPLAY_DISABLED = "im_autoplay_disabled"
    }
}
