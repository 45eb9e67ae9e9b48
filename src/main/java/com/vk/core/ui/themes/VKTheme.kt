package com.vk.core.ui.themes

import androidx.annotation.StyleRes
import com.vtosters.lite.R

/** The app's themes, each an Android style that gives the theme attributes their values. */
enum class VKTheme(@StyleRes val styleRes: Int, val isDark: Boolean) {
    LIGHT(R.style.VkTheme_Light, false),
    DARK(R.style.VkTheme_Dark, true)
}
