package com.vk.core.math

object MathExt {
    /** The largest of [values] (0 when there are none). */
    @JvmStatic
    fun max(vararg values: Int): Int = values.maxOrNull() ?: 0
}
