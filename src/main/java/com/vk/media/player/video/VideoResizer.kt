package com.vk.media.player.video

import android.view.View
import kotlin.math.min

/** Sizes a video's view to the video's aspect ratio. */
class VideoResizer {

    companion object {
        /** Makes [view] (a [MatrixProvider]) the largest size of its video's aspect ratio that fits in [container]. */
        fun applySize(container: View, view: View?) {
            val provider = view as? MatrixProvider ?: return
            if (container.width == 0 || provider.contentWidth == 0 || provider.contentHeight == 0) return
            val scale = min(container.width.toFloat() / provider.contentWidth, container.height.toFloat() / provider.contentHeight)
            view.layoutParams = view.layoutParams.apply {
                width = (provider.contentWidth * scale).toInt()
                height = (provider.contentHeight * scale).toInt()
            }
        }

        fun adjustAspectRatio(container: View, view: View?) = applySize(container, view)
    }
}
