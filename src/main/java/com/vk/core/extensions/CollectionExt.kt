package com.vk.core.extensions

object CollectionExt {

    /** Makes [list] hold the items of [items] and nothing else. */
    @JvmStatic
    fun <T> setAll(list: MutableList<T>, items: List<T>) {
        list.clear()
        list.addAll(items)
    }
}
