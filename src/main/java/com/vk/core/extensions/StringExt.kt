/*
 * A null-or-empty text check callable from Java as a static method.
 */
package com.vk.core.extensions

object StringExt {
    @JvmStatic
    fun isNotEmpty(text: CharSequence?): Boolean = !text.isNullOrEmpty()
}
