package com.vtosters.lite.data

import android.preference.PreferenceManager
import com.vk.core.util.AppContextHolder

/** The app's analytics switches. */
class Analytics private constructor() {

    /** The view time of the feed's posts, shown while measured (setting "view_post_time_debug", off by default). */
    val viewPostTime = Switch("view_post_time_debug")

    class Switch(private val setting: String) {
        fun isEnabled() = PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context).getBoolean(setting, false)
    }

    companion object {
        private val instance = Analytics()

        @JvmStatic
        fun instance() = instance
    }
}
