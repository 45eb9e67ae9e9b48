package com.vk.im.engine.models

import com.vk.dto.stickers.StickerAnimation

/** A sticker: its [id], its pictures and its [animation] (none: not loaded yet). */
data class Sticker(val id: Int, val images: ImageList = ImageList(), val animation: StickerAnimation? = null)
