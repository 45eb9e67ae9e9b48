package com.vk.im.engine.models

/** Where data is read from: the storage, the storage unless expired (else the server), or the server. */
enum class Source {
    CACHE,
    ACTUAL,
    NETWORK
}
