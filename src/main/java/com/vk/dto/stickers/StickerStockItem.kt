package com.vk.dto.stickers

import org.json.JSONObject

/** A sticker's animation: the Lottie file at [url] (none: the sticker has no animation). */
data class StickerAnimation(val url: String? = null) {
    fun isValid(): Boolean = !url.isNullOrEmpty()
}

/** A sticker of a pack and its animation. */
class StickerItem(val id: Int, private val animationUrl: String?) {
    fun getAnimationUrl(): String? = animationUrl

    fun getAnimation(): StickerAnimation? = animationUrl?.let { StickerAnimation(it) }
}

/**
 * A sticker pack as the store gives it for one of its stickers: its [stickers] and the animation of the sticker asked
 * for (`{id, default_animation_url, stickers: [{id, animation_url}]}`).
 */
class StickerStockItem(val id: Int, private val defaultAnimationUrl: String, val stickers: List<StickerItem>) {
    fun getDefaultAnimationUrl(): String = defaultAnimationUrl

    /** The sticker whose animation is at [animationUrl]. */
    fun getStickerItem(animationUrl: String): StickerItem? = stickers.firstOrNull { it.getAnimationUrl() == animationUrl }

    fun getAnimationUrl(animationUrl: String): String? = getStickerItem(animationUrl)?.getAnimationUrl()

    companion object {
        fun parse(json: JSONObject): StickerStockItem = StickerStockItem(json.getInt("id"), json.optString("default_animation_url"),
            (0 until (json.optJSONArray("stickers")?.length() ?: 0)).map {
                json.getJSONArray("stickers").getJSONObject(it).let { s -> StickerItem(s.getInt("id"), s.optString("animation_url").ifEmpty { null }) }
            })
    }
}
