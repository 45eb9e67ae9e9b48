package com.vk.im.engine.commands.messages

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.models.messages.Msg

/** The stored messages of the dialog, oldest first. */
class MsgHistoryGetCmd(private val dialogId: Int) : ImEngineCmd<List<Msg>>() {
    override fun onExecute(env: ImEnvironment): List<Msg> = env.storage().messages().getMsgs(dialogId)
}
