package com.vk.stickers

import com.vk.dto.stickers.StickerStockItem
import java.util.concurrent.ConcurrentHashMap

/** The sticker packs the store gave, by id. */
object Stickers {
    private val items = ConcurrentHashMap<Int, StickerStockItem>()

    fun update(item: StickerStockItem) {
        items[item.id] = item
    }
}
