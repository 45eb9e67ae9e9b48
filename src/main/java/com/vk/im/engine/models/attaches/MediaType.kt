/*
 * Maps a media kind to its API type string; only audio.
 */
package com.vk.im.engine.models.attaches

enum class MediaType(val apiType: String) {
    AUDIO("audio")
}
