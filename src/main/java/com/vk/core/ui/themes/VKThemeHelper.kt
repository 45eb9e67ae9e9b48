package com.vk.core.ui.themes

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.Drawable
import androidx.annotation.AttrRes
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.appcompat.view.ContextThemeWrapper
import com.vk.core.util.AppContextHolder
import com.vk.core.util.resolveColor

/**
 * The theme in force and its resources. The theme follows the system: dark in night mode, light
 * (the "lather" theme) otherwise.
 */
object VKThemeHelper {

    private val contexts = HashMap<VKTheme, Context>()

    private fun currentTheme(): VKTheme {
        val uiMode = AppContextHolder.context.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK
        return if (uiMode == Configuration.UI_MODE_NIGHT_YES) VKTheme.DARK else VKTheme.LIGHT
    }

    @JvmStatic
    fun isDarkTheme(): Boolean = currentTheme().isDark

    /** Whether the light theme is in force. */
    @JvmStatic
    fun isLather(): Boolean = currentTheme() == VKTheme.LIGHT

    /** The application context dressed in [theme]. */
    @JvmStatic
    fun themedContext(theme: VKTheme): Context = synchronized(contexts) {
        contexts.getOrPut(theme) { ContextThemeWrapper(AppContextHolder.context, theme.styleRes) }
    }

    /** The application context dressed in the theme in force. */
    @JvmStatic
    fun getThemedContext(): Context = themedContext(currentTheme())

    @ColorInt
    @JvmStatic
    fun resolveColor(@AttrRes attr: Int): Int = getThemedContext().resolveColor(attr)

    @JvmStatic
    fun getThemedDrawable(@DrawableRes drawableRes: Int): Drawable? =
        AppCompatResources.getDrawable(getThemedContext(), drawableRes)
}
