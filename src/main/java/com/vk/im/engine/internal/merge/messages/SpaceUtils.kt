package com.vk.im.engine.internal.merge.messages

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.models.Weight

/** Tells whether messages may be missing next to a weight: whether the dialog's known history reaches past it. */
internal object SpaceUtils {
    fun checkSpaceBefore(env: ImEnvironment, dialogId: Int, weight: Weight): Boolean =
            env.storage().messages().getWeightRangeAt(dialogId, weight)?.let { it.from < weight } != true

    fun checkSpaceAfter(env: ImEnvironment, dialogId: Int, weight: Weight): Boolean =
            env.storage().messages().getWeightRangeAt(dialogId, weight)?.let { it.to > weight } != true

    fun checkSpaceAround(env: ImEnvironment, dialogId: Int, weight: Weight) =
            SpaceResult(checkSpaceBefore(env, dialogId, weight), checkSpaceAfter(env, dialogId, weight))

    class SpaceResult(private val before: Boolean, private val after: Boolean) {
        fun hasSpaceBefore(): Boolean = before

        fun hasSpaceAfter(): Boolean = after
    }
}
