/*
 * Gives the tint for header icons in dialog themes.
 */
package com.vk.im.ui.themes

import androidx.core.content.ContextCompat
import com.vk.core.util.AppContextHolder
import com.vk.im.engine.models.dialogs.DialogThemeName
import com.vk.im.ui.R

object DialogThemesExt {
    /**
     * The colour comes through the application context, so no view is needed.
     */
    fun casperIconTint(theme: DialogThemeName): Int = ContextCompat.getColor(AppContextHolder.context, R.color.vkim_header_tint)
}
