package com.vk.newsfeed.holders

import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout

/** A row that shows an html5 block: the web view the block's pool made for it. */
class Html5Holder(parent: ViewGroup) : BaseNewsEntryHolder(FrameLayout(parent.context)) {

    var webView: WebView? = null
        private set

    fun show(view: WebView) {
        (view.parent as? ViewGroup)?.removeView(view)
        (itemView as FrameLayout).removeAllViews()
        (itemView as FrameLayout).addView(view)
        webView = view
    }
}
