package com.vk.im.engine.models

/** Where data is read from. */
enum class Source {
    CACHE
}
