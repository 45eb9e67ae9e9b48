package com.vk.emoji

/** Emoji in texts: the app draws them as the system font does, so a text is shown as it is. */
class Emoji private constructor() {
    fun replaceEmoji(text: CharSequence): CharSequence = text

    companion object {
        private val instance = Emoji()

        @JvmStatic
        fun instance(): Emoji = instance
    }
}
