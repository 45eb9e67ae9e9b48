package com.vk.core.extensions

/** toString() that never throws: a failing toString() gives the class name and the error instead. */
fun Any?.toStringSafe(): String = try {
    toString()
} catch (e: Throwable) {
    "${this?.javaClass?.name} (toString failed: $e)"
}
