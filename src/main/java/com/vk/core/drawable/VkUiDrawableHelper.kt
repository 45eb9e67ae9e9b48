package com.vk.core.drawable

import android.content.Context
import android.graphics.drawable.Drawable

/** Drawables of the app's controls. */
object VkUiDrawableHelper {

    /** The background of a pressable item: the theme's ripple. */
    fun createBackground(context: Context): Drawable? {
        val attrs = context.obtainStyledAttributes(intArrayOf(android.R.attr.selectableItemBackground))
        try {
            return attrs.getDrawable(0)
        } finally {
            attrs.recycle()
        }
    }
}
