package com.vk.stickers.keyboard

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import com.vk.stickers.StickersView

/** Shows the stickers keyboard in place of the soft keyboard, at the bottom of [anchor]'s window. */
class KeyboardPopup(activity: Activity, private val anchor: View, stickersView: StickersView, focusable: Boolean) {

    private val window = PopupWindow(stickersView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable)

    fun isShowing() = window.isShowing

    fun dismiss() = window.dismiss()
}
