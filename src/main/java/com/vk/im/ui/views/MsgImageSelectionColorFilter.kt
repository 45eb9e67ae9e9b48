package com.vk.im.ui.views

import android.content.Context
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import com.vk.core.util.getColorCompat
import com.vk.im.ui.R

/** The tint over the images of a selected message. */
class MsgImageSelectionColorFilter(context: Context) :
    PorterDuffColorFilter(context.getColorCompat(R.color.vkim_msg_part_selection_mask), PorterDuff.Mode.SRC_ATOP)
