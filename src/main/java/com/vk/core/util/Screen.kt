package com.vk.core.util

import android.content.Context
import android.content.res.Configuration

/** The screen's metrics: dp to pixels, its size and kind (tablet, orientation). */
object Screen {

    private val resources get() = AppContextHolder.context.resources

    /** [dp] density-independent pixels in pixels, rounded. */
    @JvmStatic
    fun dp(dp: Int): Int = dp(dp.toFloat())

    @JvmStatic
    fun dp(dp: Float): Int = Math.round(dp * resources.displayMetrics.density)

    /** The display's height in pixels. */
    @JvmStatic
    fun height(): Int = resources.displayMetrics.heightPixels

    @JvmStatic
    fun displayWidth(context: Context): Int = context.resources.displayMetrics.widthPixels

    /** A tablet is a screen at least 600 dp wide at its narrowest. */
    @JvmStatic
    fun isTablet(): Boolean = isTablet(null)

    @JvmStatic
    fun isTablet(context: Context?): Boolean =
        ((context ?: AppContextHolder.context).resources.configuration.smallestScreenWidthDp) >= 600

    @JvmStatic
    fun isPortrait(context: Context?): Boolean =
        (context ?: AppContextHolder.context).resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT
}
