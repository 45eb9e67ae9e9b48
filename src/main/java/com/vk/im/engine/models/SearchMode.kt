/*
 * Names the two things a search can target: peers or messages.
 */
package com.vk.im.engine.models

enum class SearchMode {
    PEERS,
    MESSAGES
}
