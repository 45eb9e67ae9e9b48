package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.events.OnDialogsUpdatedEvent
import com.vk.im.engine.internal.api.conversationsRequest
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.internal.merge.dialogs.DialogInfoMergeTask
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog

/** Which dialog to read and from where; without [isAwaitNetwork] the storage answers even when the server would. */
class DialogsGetByIdArgs(val dialogId: Int, val source: Source, val isAwaitNetwork: Boolean, val changerTag: String?)

/**
 * Reads a dialog: from the storage (CACHE), from the server (NETWORK), or from the storage unless it is missing
 * or expired there (ACTUAL). What the server gives is stored, and told as [OnDialogsUpdatedEvent].
 */
class DialogsGetByIdCmd(private val args: DialogsGetByIdArgs) : ImEngineCmd<EntityIntMap<Dialog>>() {
    override fun onExecute(env: ImEnvironment): EntityIntMap<Dialog> {
        val id = args.dialogId
        val cached = env.storage().dialogs().get(listOf(id))
        val fresh = !cached.isMissing(id) && !cached.getValue(id).isExpired
        if (args.source == Source.CACHE || args.source == Source.ACTUAL && (fresh || !args.isAwaitNetwork)) {
            return cached
        }
        val answer = conversationsRequest("messages.getConversationsById").param("peer_ids", id).run()
        env.storage().transaction {
            DialogInfoMergeTask(answer.dialogs).merge(env)
            answer.mergeMsgsAndProfiles(env)
        }
        return env.storage().dialogs().get(listOf(id)).also { env.emitEvent(null, OnDialogsUpdatedEvent(it, args.changerTag)) }
    }
}
