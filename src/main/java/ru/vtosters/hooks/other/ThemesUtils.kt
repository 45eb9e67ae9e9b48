package ru.vtosters.hooks.other

import com.vk.core.ui.themes.VKThemeHelper

/** The colours of the theme in force. */
object ThemesUtils {
    @JvmStatic
    fun getAccentColor(): Int = VKThemeHelper.resolveColor(android.R.attr.colorAccent)
}
