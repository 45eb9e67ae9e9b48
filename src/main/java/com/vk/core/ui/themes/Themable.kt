package com.vk.core.ui.themes

/** A screen that follows the app's theme: [onThemeChanged] is called when the theme changed. */
interface Themable {
    fun onThemeChanged()
}
