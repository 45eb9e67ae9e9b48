package com.vk.im.engine.models

import com.vk.im.engine.internal.api.list
import org.json.JSONArray

/** One size of an image at [url]. */
class Image(val url: String, val width: Int, val height: Int)

/** The sizes of one image. */
class ImageList(val images: List<Image> = emptyList()) {
    fun hasImages(): Boolean = images.isNotEmpty()

    /** The largest size, if any. */
    fun largest(): Image? = images.maxByOrNull { it.width * it.height }

    companion object {
        /** Reads `[{url, width, height}]`. */
        fun parse(array: JSONArray?): ImageList =
            ImageList(list(array) { Image(it.getString("url"), it.optInt("width"), it.optInt("height")) })
    }
}
