/*
 * Wraps a recognized string as a ZXing ParsedResult whose display text is that string, null
 * included.
 */
package com.vk.media.camera.m

import com.google.zxing.client.result.ParsedResult
import com.google.zxing.client.result.ParsedResultType

class RecognizedTextResult(private val text: String?, type: ParsedResultType) : ParsedResult(type) {
    override fun getDisplayResult(): String? = text
}
