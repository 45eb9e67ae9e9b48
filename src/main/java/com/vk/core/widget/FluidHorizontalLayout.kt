package com.vk.core.widget

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.FrameLayout

/** A layout whose content keeps to the start ([order] 0) or to the end ([order] 1) of its width. */
class FluidHorizontalLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs) {
    var order: Int = 0
        set(value) {
            field = value
            for (i in 0 until childCount) {
                val params = getChildAt(i).layoutParams as LayoutParams
                params.gravity = (params.gravity and Gravity.VERTICAL_GRAVITY_MASK) or if (value == 0) Gravity.START else Gravity.END
            }
            requestLayout()
        }
}
