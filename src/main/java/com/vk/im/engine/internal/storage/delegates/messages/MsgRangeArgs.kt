package com.vk.im.engine.internal.storage.delegates.messages

import com.vk.im.engine.models.Weight

/** The messages of dialog [dialogId] from weight [from] to weight [to], both included. */
class MsgRangeArgs private constructor(val dialogId: Int, val from: Weight, val to: Weight) {
    companion object {
        fun create(dialogId: Int, from: Weight, to: Weight): MsgRangeArgs = MsgRangeArgs(dialogId, from, to)
    }
}
