package com.vk.core.ui.themes

/** A screen that follows the app's theme: [v] is called when the theme changed. */
interface Themable {
    fun v()
}
