package com.vk.extensions

import android.os.SystemClock

private const val DOUBLE_CLICK_MS = 400L
private var lastClickTime = 0L

/** Whether this click comes within 400 ms of the last one asked about (a repeated tap); it counts as the last one. */
fun isDoubleClick(): Boolean {
    val now = SystemClock.elapsedRealtime()
    val repeated = lastClickTime != 0L && now - lastClickTime in 0 until DOUBLE_CLICK_MS
    lastClickTime = now
    return repeated
}
