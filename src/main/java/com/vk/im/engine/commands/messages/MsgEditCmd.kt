package com.vk.im.engine.commands.messages

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser

/** Sets the text of one's own message [msg] to [text]: on the server (messages.edit) when it is there, then in the storage. */
class MsgEditCmd(private val msg: Msg, private val text: String) : ImEngineCmd<Msg>() {
    override fun onExecute(env: ImEnvironment): Msg {
        if (!msg.isLocal) {
            ImApiRequest("messages.edit") {}.param("peer_id", msg.dialogId).param("message_id", msg.vkId)
                .param("message", text).run()
        }
        (msg as MsgFromUser).body = text
        env.storage().messages().updateMessages(listOf(msg))
        return msg
    }
}
