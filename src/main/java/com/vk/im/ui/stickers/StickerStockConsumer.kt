/*
 * Stores each received stock item through Stickers.update, then hands its default animation URL,
 * when present, to the callback. The string the callback returns is ignored.
 */
package com.vk.im.ui.stickers

import com.vk.dto.stickers.StickerStockItem
import com.vk.stickers.Stickers
import io.reactivex.functions.Consumer

internal class StickerStockConsumer(
    private val callback: (before: String) -> String
) : Consumer<StickerStockItem> {
    override fun accept(stockItem: StickerStockItem) {
        Stickers.update(stockItem)
        val anim = stockItem.getAnimationUrl(stockItem.getDefaultAnimationUrl())
        if (anim != null) {
            callback(anim)
        }
    }
}
