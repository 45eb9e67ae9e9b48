package com.vk.im.engine.internal.merge.messages

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.models.Weight

/** Tells whether messages may be missing next to a weight: whether the dialog's known history reaches past it. */
internal object SpaceUtils {
    fun checkSpaceBefore(env: ImEnvironment, dialogId: Int, weight: Weight): Boolean =
            checkSpaceAround(env, dialogId, weight).hasSpaceBefore()

    fun checkSpaceAfter(env: ImEnvironment, dialogId: Int, weight: Weight): Boolean =
            checkSpaceAround(env, dialogId, weight).hasSpaceAfter()

    /** Reads the known range around [weight] once, for both sides. */
    fun checkSpaceAround(env: ImEnvironment, dialogId: Int, weight: Weight): SpaceResult {
        val range = env.storage().messages().getWeightRangeAt(dialogId, weight)
        return SpaceResult(range?.let { it.from < weight } != true, range?.let { it.to > weight } != true)
    }

    class SpaceResult(private val before: Boolean, private val after: Boolean) {
        fun hasSpaceBefore(): Boolean = before

        fun hasSpaceAfter(): Boolean = after
    }
}
