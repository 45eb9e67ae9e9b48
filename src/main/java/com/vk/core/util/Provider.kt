package com.vk.core.util

import kotlin.reflect.KProperty

/** A value made by [factory] on first use; [reset] (or [destroy]) drops it, and the next use makes a new one. */
class Provider<T : Any>(private val factory: () -> T) {
    private var value: T? = null

    fun get(): T = value ?: factory().also { value = it }

    fun isInitialized(): Boolean = value != null

    fun reset() {
        value = null
    }

    fun destroy() = reset()
}

fun <T : Any> provider(factory: () -> T): Provider<T> = Provider(factory)

operator fun <T : Any> Provider<T>.getValue(thisRef: Any?, property: KProperty<*>): T = get()
