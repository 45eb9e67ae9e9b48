package com.vk.im.engine.models

/** BEFORE: towards lower weights (older); AFTER: towards higher ones. */
enum class Direction {
    BEFORE,
    AFTER
}
