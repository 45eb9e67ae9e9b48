package com.vk.newsfeed.html5

import android.webkit.WebView
import com.vk.core.util.AppContextHolder
import com.vk.dto.newsfeed.entries.Html5Entry

/** The web views of a list's html5 blocks, made and loaded ahead ([preload]) so a block shows at once. */
class Html5ViewPool {

    private val views = HashMap<String, WebView>()

    fun preload(entry: Html5Entry) {
        get(entry)
    }

    fun get(entry: Html5Entry): WebView =
        views.getOrPut(entry.url) { WebView(AppContextHolder.context).apply { loadUrl(entry.url) } }

    fun clear() {
        views.values.forEach { it.destroy() }
        views.clear()
    }
}
