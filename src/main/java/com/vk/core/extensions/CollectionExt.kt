package com.vk.core.extensions

/** Adds [item] only when [condition] holds. */
fun <T> MutableCollection<T>.addIf(item: T, condition: Boolean) {
    if (condition) add(item)
}
