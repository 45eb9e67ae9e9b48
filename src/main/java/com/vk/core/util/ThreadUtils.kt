package com.vk.core.util

import android.os.Handler
import android.os.Looper

/** Runs work on the main thread. */
object ThreadUtils {

    private val handler = Handler(Looper.getMainLooper())

    @JvmStatic
    fun postDelayed(runnable: Runnable, delayMs: Long) {
        handler.postDelayed(runnable, delayMs)
    }
}
