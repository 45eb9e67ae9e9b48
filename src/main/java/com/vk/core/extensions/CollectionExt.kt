package com.vk.core.extensions

/** Adds [item] only when [condition] holds. */
fun <T> MutableCollection<T>.addIf(item: T, condition: Boolean) {
    if (condition) add(item)
}

object CollectionExt {

    /** Makes [list] hold the items of [items] and nothing else. */
    @JvmStatic
    fun <T> setAll(list: MutableList<T>, items: List<T>) {
        list.clear()
        list.addAll(items)
    }
}
