package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.models.Source

/**
 * Creates a chat (a casper one keeps no history) on the server and stores it; gives its dialog id. One made for the
 * chat [parentId] becomes its casper chat.
 */
class ChatCreateCmd(private val title: String, private val isCasper: Boolean, private val parentId: Int = 0) : ImEngineCmd<Int>() {
    override fun onExecute(env: ImEnvironment): Int {
        val id = ImApiRequest("messages.createChat") { it as Int }.param("title", title)
                .param("casper", if (isCasper) 1 else 0).param("parent_peer_id", parentId).run()
        env.submit(this, DialogsGetByIdCmd(DialogsGetByIdArgs(id, Source.NETWORK, true, null)))
        if (parentId != 0) env.submit(this, DialogsGetByIdCmd(DialogsGetByIdArgs(parentId, Source.NETWORK, true, null)))
        return id
    }
}
