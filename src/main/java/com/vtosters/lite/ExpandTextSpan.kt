package com.vtosters.lite

import android.text.style.ClickableSpan
import android.view.View

/** A "more" link in a shortened text: a tap goes to its listener. */
class ExpandTextSpan : ClickableSpan() {

    private var listener: View.OnClickListener? = null

    fun setOnClickListener(listener: View.OnClickListener?) {
        this.listener = listener
    }

    override fun onClick(widget: View) {
        listener?.onClick(widget)
    }
}
