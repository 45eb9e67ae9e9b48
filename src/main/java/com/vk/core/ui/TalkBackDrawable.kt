package com.vk.core.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes

/** An icon and the text that describes it to a screen reader. */
class TalkBackDrawable private constructor(@DrawableRes val icon: Int, @StringRes val description: Int) {
    companion object {
        @JvmStatic
        fun create(@DrawableRes icon: Int, @StringRes description: Int) = TalkBackDrawable(icon, description)
    }
}
