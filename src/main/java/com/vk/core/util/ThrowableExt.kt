package com.vk.core.util

/**
 * Attaches [cause] to this throwable: as its cause when it has none yet, otherwise as a suppressed one.
 */
fun Throwable.attachCause(cause: Throwable?) {
    if (cause == null || cause === this) return
    try {
        initCause(cause)
    } catch (e: IllegalStateException) {
        addSuppressed(cause)
    }
}
