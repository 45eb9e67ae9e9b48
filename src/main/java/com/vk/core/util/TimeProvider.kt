package com.vk.core.util

/** The clock the code reads, so that a test can give its own. */
open class TimeProvider {
    open fun getCurrentTimeMs(): Long = System.currentTimeMillis()
}
