package com.vk.core.ui

import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.Screen

/** On a tablet, keeps a list at most [MAX_WIDTH_DP] wide, centred by side paddings. */
class TabletUiHelper(private val list: RecyclerView) {

    init {
        list.addOnLayoutChangeListener { _, left, _, right, _, oldLeft, _, oldRight, _ -> if (right - left != oldRight - oldLeft) update() }
    }

    fun update() {
        val side = if (Screen.isTablet(list.context)) Math.max(0, (list.width - Screen.dp(MAX_WIDTH_DP)) / 2) else 0
        if (side != list.paddingLeft) list.setPadding(side, list.paddingTop, side, list.paddingBottom)
    }

    private companion object {
        const val MAX_WIDTH_DP = 640
    }
}
