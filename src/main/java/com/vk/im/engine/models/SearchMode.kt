package com.vk.im.engine.models

/** What a search looks for: dialogs (by name) or messages (by text). */
enum class SearchMode {
    PEERS,
    MESSAGES
}
