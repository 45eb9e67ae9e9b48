package com.vk.im.ui.views.span

import android.text.style.ClickableSpan
import android.view.View

/** Hears long presses on the links of a text. */
interface OnSpanLongPressListener {
    fun onSpanLongPress(view: View, span: ClickableSpan)
}
