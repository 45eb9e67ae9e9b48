package com.vk.toggle

import android.preference.PreferenceManager
import com.vk.core.util.AppContextHolder

/** The app's features that can be switched: each by a setting of its own, off unless set. */
object FeatureManager {
    fun b(type: Features.Type) =
        PreferenceManager.getDefaultSharedPreferences(AppContextHolder.context).getBoolean(type.setting, false)
}

class Features {
    enum class Type(val setting: String) {
        /** The pause popup offers the subscription with a second button (a link about it). */
        FEATURE_MUSIC_SUBS_PUSH("music_subs_push")
    }
}
