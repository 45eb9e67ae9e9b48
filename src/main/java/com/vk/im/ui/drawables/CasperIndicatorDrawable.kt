/*
 * Builds a round indicator from three stacked layers. An oval in the theme's content background
 * color sits at the bottom. An accent-colored oval is inset by the ring inset, and a white-tinted
 * ghost icon is inset further. createSmall and createLarge choose the icon and insets, and
 * setAccentColor retints the middle layer.
 */
package com.vk.im.ui.drawables

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes
import androidx.annotation.Px
import com.vk.core.util.Screen
import com.vk.core.util.resolveColor
import com.vk.im.ui.R
import ru.vtosters.hooks.other.ThemesUtils

class CasperIndicatorDrawable(
    context: Context,
    @DrawableRes ghostIconRes: Int,
    @Px iconRingInsetPx: Int,
    @Px ghostIconInsetPx: Int
) : LayerDrawable(createLayers(context, ghostIconRes)) {
    init {
        // Indices follow createLayers' order: 0 background, 1 accent circle, 2 icon. The inset on
        // layer 1 leaves a background-colored ring around the accent circle; in createSmall that
        // ring is 1.5dp and the icon sits 3dp in from each edge.
        setLayerInset(1, iconRingInsetPx, iconRingInsetPx, iconRingInsetPx, iconRingInsetPx)
        setLayerInset(2, ghostIconInsetPx, ghostIconInsetPx, ghostIconInsetPx, ghostIconInsetPx)
    }

    fun setAccentColor(@ColorInt accentColor: Int) {
        // Retints only the accent circle; its first color comes from ThemesUtils.getAccentColor in
        // createLayers.
        getDrawable(1)!!.setTint(accentColor)
    }

    companion object {
        fun createSmall(context: Context): CasperIndicatorDrawable =
            CasperIndicatorDrawable(context, R.drawable.ic_ghost_12, Screen.dp(1.5f), Screen.dp(3f))

        fun createLarge(context: Context): CasperIndicatorDrawable =
            CasperIndicatorDrawable(context, R.drawable.ic_ghost_18, Screen.dp(2f), Screen.dp(4f))

        // Layers: background circle, accent circle, white-tinted icon
        private fun createLayers(context: Context, iconRes: Int): Array<Drawable?> {
            return arrayOf(
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(context.resolveColor(R.attr.background_content))
                },
                GradientDrawable().apply {
                    shape = GradientDrawable.OVAL
                    setColor(ThemesUtils.getAccentColor())
                },
                context.getDrawable(iconRes)?.apply {
                    setTint(Color.WHITE)
                }
            )
        }
    }
}
