package com.vk.im.engine.internal.merge.messages

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.models.Weight
import com.vk.im.engine.models.messages.Msg

internal object MsgPrepareUtils {
    /**
     * Readies server messages for storing: a message already stored keeps its local id and weight, a new one
     * is weighed by its vk id.
     */
    fun prepare(env: ImEnvironment, msgs: List<Msg>, storeVersion: Int): List<Msg> {
        val storage = env.storage().messages()
        for (msg in msgs) {
            val stored = storage.getHistoryEntry(msg.vkId)
            msg.localId = stored?.id ?: 0
            msg.weight = stored?.weight ?: Weight(msg.vkId.toLong())
        }
        return msgs
    }
}
