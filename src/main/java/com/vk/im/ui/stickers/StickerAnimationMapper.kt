/*
 * Turns a loaded StickerStockItem into a copy of the held sticker that carries the item's default
 * animation. A missing item or animation falls back to an empty StickerAnimation. Any animation
 * failing isValid() throws VKApiIllegalResponseException, which fails the Rx stream.
 */
package com.vk.im.ui.stickers

import com.vk.api.sdk.exceptions.VKApiIllegalResponseException
import com.vk.dto.stickers.StickerAnimation
import com.vk.dto.stickers.StickerStockItem
import com.vk.im.engine.models.Sticker
import io.reactivex.functions.Function

internal class StickerAnimationMapper(
    private val sticker: Sticker
) : Function<StickerStockItem, Sticker> {

    override fun apply(it: StickerStockItem): Sticker {
        val stickerAnimation = it.getStickerItem(it.getDefaultAnimationUrl())?.getAnimation()
            ?: StickerAnimation()

        if (stickerAnimation.isValid()) {
            return sticker.copy(animation = stickerAnimation)
        } else {
            throw VKApiIllegalResponseException("Unexpected item - $stickerAnimation")
        }
    }
}
