package com.vk.im.ui.drawables

import android.content.Context
import android.graphics.drawable.GradientDrawable
import com.vk.core.util.getColorCompat
import com.vk.im.ui.R

/** A [color] rectangle with corners of [radius] px. */
open class RoundCornerColorDrawable(color: Int, radius: Int) : GradientDrawable() {
    init {
        setColor(color)
        setCorners(radius)
    }

    fun setCorners(radius: Int) {
        cornerRadius = radius.toFloat()
    }
}

/** What an image of a message shows while it loads. */
class MsgImagePlaceholderDrawable(context: Context) : RoundCornerColorDrawable(context.getColorCompat(R.color.vkim_msg_part_placeholder), 0)
