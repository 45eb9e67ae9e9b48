package com.vk.core.vc

/** The soft keyboard's height, and who hears it show and hide. Whoever sees the keyboard change tells [onKeyboardChanged]. */
object KeyboardController {

    interface KeyboardListener {
        fun onKeyboardHidden()
        fun onKeyboardShown(top: Int)
    }

    private val listeners = ArrayList<KeyboardListener>()
    private var keyboardHeight = 0

    fun getKeyboardHeight(): Int = keyboardHeight

    fun addListener(listener: KeyboardListener) {
        if (listener !in listeners) listeners.add(listener)
    }

    fun removeListener(listener: KeyboardListener) {
        listeners.remove(listener)
    }

    /** The keyboard now takes [height] pixels (0: hidden). */
    fun onKeyboardChanged(height: Int) {
        keyboardHeight = height
        listeners.toList().forEach { if (height > 0) it.onKeyboardShown(height) else it.onKeyboardHidden() }
    }
}
