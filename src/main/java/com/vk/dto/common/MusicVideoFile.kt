package com.vk.dto.common

import org.json.JSONObject
import java.io.Serializable

/** A music video clip: a video with its artist, views, explicit mark and preview images. */
class MusicVideoFile(o: JSONObject) : VideoFile() {
    val artist: String = o.optString("artist")
    val artistPhoto: String? = o.optString("artist_photo", null)
    val views: Int = o.optInt("views")
    private val explicit = o.optBoolean("is_explicit")
    /** Whether the clip may not be watched here (its preview is not shown). */
    val restricted = o.optBoolean("content_restricted")
    val image = Image(o.optJSONArray("image")?.let { a -> (0 until a.length()).map { a.getJSONObject(it) } }.orEmpty()
        .map { ImageSize(it.getString("url"), it.optInt("width")) })

    init {
        ownerId = o.optInt("owner_id")
        videoId = o.optInt("id")
        title = o.optString("title")
        duration = o.optInt("duration")
    }

    fun isExplicit() = explicit
}

/** An image in several sizes. */
class Image(private val sizes: List<ImageSize>) : Serializable {
    /** The smallest size at least [width] wide, else the widest. */
    fun findSizeForWidth(width: Int): ImageSize? = sizes.filter { it.width >= width }.minByOrNull { it.width } ?: sizes.maxByOrNull { it.width }
}

class ImageSize(val url: String, val width: Int) : Serializable
