package com.vk.im.engine.models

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
        fun parse(array: JSONArray?): ImageList = ImageList((0 until (array?.length() ?: 0)).map {
            array!!.getJSONObject(it).let { o -> Image(o.getString("url"), o.optInt("width"), o.optInt("height")) }
        })
    }
}
