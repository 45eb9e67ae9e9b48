package com.vk.im.engine.models

/** How a call ended. */
enum class CallState {
    DONE,
    CANCELLED,
    DECLINED,
    ERROR
}
