package com.vk.core.utils

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.vk.dto.common.VerifyInfo
import com.vtosters.lite.R

/** Shows the badge of a verified user or community. */
object VerifyInfoHelper {
    /** [view] shows the badge when [visible] and verified. */
    fun bind(view: ImageView, visible: Boolean, info: VerifyInfo) {
        view.setImageResource(R.drawable.ic_verified_16)
        view.visibility = if (visible && info.isVerified) View.VISIBLE else View.GONE
    }

    /** The badge after the text of [view] when verified. */
    fun applyVerifyIcon(view: TextView, info: VerifyInfo) =
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (info.isVerified) R.drawable.ic_verified_16 else 0, 0)
}
