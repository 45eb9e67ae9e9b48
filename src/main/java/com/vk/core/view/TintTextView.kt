package com.vk.core.view

import android.content.Context
import android.content.res.ColorStateList
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView
import com.vk.core.util.resolveColor

/** A text view whose background and side drawables take colours, given or from theme attributes. */
class TintTextView(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs) {

    /** Tints the background with the theme's colour for [attr]. */
    fun setDynamicBackgroundTint(attr: Int) {
        backgroundTintList = ColorStateList.valueOf(context.resolveColor(attr))
    }

    /** Tints the side drawables with the theme's colour for [attr]. */
    fun setDynamicDrawableTint(attr: Int) {
        val color = context.resolveColor(attr)
        setDrawableLeftTint(color)
        setDrawableRightTint(color)
    }

    fun setDrawableLeftTint(color: Int) = tintDrawable(0, color)

    fun setDrawableRightTint(color: Int) = tintDrawable(2, color)

    private fun tintDrawable(index: Int, color: Int) {
        compoundDrawables[index]?.mutate()?.setTint(color)
    }
}
