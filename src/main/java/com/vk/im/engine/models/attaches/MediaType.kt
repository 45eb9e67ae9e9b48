package com.vk.im.engine.models.attaches

/** A kind of attachment, as the history of a dialog's attachments lists it ([apiType]: the API's name). */
enum class MediaType(val apiType: String) {
    AUDIO("audio")
}
