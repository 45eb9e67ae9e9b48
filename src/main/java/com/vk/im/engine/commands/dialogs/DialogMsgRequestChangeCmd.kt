/*
 * Sets a dialog's message-request status on the server, then in storage, and emits the stored
 * dialog. A failed request throws before storage is touched.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.events.OnDialogsUpdatedEvent
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.models.MsgRequestStatus

/** Answers the dialog's message request (accepts or rejects it): on the server, then in the storage. */
class DialogMsgRequestChangeCmd(private val dialogId: Int, private val status: MsgRequestStatus) : ImEngineCmd<Unit>() {
    override fun onExecute(env: ImEnvironment) {
        // The status is sent as its enum constant's name, lowercased by the default locale's
        // rules.
        ImApiRequest("messages.setMessageRequestStatus") {}.param("peer_id", dialogId)
                .param("status", status.name.toLowerCase()).run()
        val dialogs = env.storage().dialogs()
        dialogs.setMsgRequestStatus(dialogId, status)
        env.emitEvent(null, OnDialogsUpdatedEvent(dialogs.get(listOf(dialogId))))
    }
}
