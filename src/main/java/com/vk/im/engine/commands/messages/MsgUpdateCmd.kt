package com.vk.im.engine.commands.messages

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.models.messages.Msg

/** Stores what changed in [msg] (found by its local id). */
class MsgUpdateCmd(private val msg: Msg) : ImEngineCmd<Unit>() {
    override fun onExecute(env: ImEnvironment) = env.storage().messages().updateMessages(listOf(msg))
}
