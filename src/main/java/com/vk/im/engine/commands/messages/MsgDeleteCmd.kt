package com.vk.im.engine.commands.messages

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.internal.merge.messages.MsgDeleteMergeTask
import com.vk.im.engine.internal.storage.delegates.messages.MsgRangeArgs
import com.vk.im.engine.models.messages.Msg

/**
 * Deletes messages of a dialog: on the server those it has ([forAll]: for every member too; [spam]: reported as
 * spam), then from the storage.
 */
class MsgDeleteCmd(
    private val dialogId: Int,
    private val msgs: List<Msg>,
    private val forAll: Boolean,
    private val spam: Boolean
) : ImEngineCmd<Unit>() {
    override fun onExecute(env: ImEnvironment) {
        val vkIds = msgs.filter { !it.isLocal }.map { it.vkId }
        if (vkIds.isNotEmpty()) {
            ImApiRequest("messages.delete") {}.param("message_ids", vkIds.joinToString(","))
                    .param("delete_for_all", if (forAll) 1 else 0).param("spam", if (spam) 1 else 0).run()
        }
        for (msg in msgs) {
            MsgDeleteMergeTask(MsgRangeArgs.create(dialogId, msg.weight, msg.weight), true).merge(env)
        }
    }
}
