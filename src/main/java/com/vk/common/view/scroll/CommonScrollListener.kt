package com.vk.common.view.scroll

/** Hears its list scroll by (dx, dy). */
interface CommonScrollListener {
    fun onScrolled(dx: Int, dy: Int)
}
