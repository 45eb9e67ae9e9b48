package com.vk.core.util

/** Hears a click on an item of a list: the item and its position. */
interface ItemClickListener<T> {
    fun onItemClick(item: T, position: Int)
}
