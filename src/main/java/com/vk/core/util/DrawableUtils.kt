/*
 * Loads a drawable through AppCompat and tints it with a colour resource, or gives null when none
 * loads; mutate() first gives it its own state, so the tint does not reach other users of that
 * resource.
 */
package com.vk.core.util

import android.content.Context
import android.graphics.drawable.Drawable
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.appcompat.content.res.AppCompatResources
import androidx.core.content.ContextCompat

object DrawableUtils {

    /** The drawable tinted with the colour [colorRes]. */
    @JvmStatic
    fun getTintedDrawable(context: Context, @DrawableRes drawableRes: Int, @ColorRes colorRes: Int): Drawable? =
        AppCompatResources.getDrawable(context, drawableRes)?.mutate()?.apply { setTint(ContextCompat.getColor(context, colorRes)) }
}
