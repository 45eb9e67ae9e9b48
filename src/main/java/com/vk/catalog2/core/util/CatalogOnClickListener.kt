package com.vk.catalog2.core.util

import com.vk.catalog2.core.blocks.UIBlock

/** Hears taps on a catalog's items: the view tapped ([viewId]) and its item. */
interface CatalogOnClickListener {
    fun onItemClick(viewId: Int, block: UIBlock)
}
