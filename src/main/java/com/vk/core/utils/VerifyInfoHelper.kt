/*
 * Shows the verified badge from a VerifyInfo, either in an image view or as a text view's end
 * drawable.
 */
package com.vk.core.utils

import android.widget.ImageView
import android.widget.TextView
import com.vk.dto.common.VerifyInfo
import com.vk.extensions.setVisible
import com.vtosters.lite.R

object VerifyInfoHelper {
    fun bind(view: ImageView, visible: Boolean, info: VerifyInfo) {
        view.setImageResource(R.drawable.ic_verified_16)
        view.setVisible(visible && info.isVerified)
    }

    /**
     * Resource 0 clears the end drawable when the info is not verified.
     */
    fun applyVerifyIcon(view: TextView, info: VerifyInfo) =
        view.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, if (info.isVerified) R.drawable.ic_verified_16 else 0, 0)
}
