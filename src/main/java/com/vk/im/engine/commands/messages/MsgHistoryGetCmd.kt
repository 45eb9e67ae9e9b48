package com.vk.im.engine.commands.messages

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.api.MsgJson
import com.vk.im.engine.internal.api.list
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.internal.merge.messages.MsgHistoryFromServerMergeTask
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.messages.Msg
import org.json.JSONObject

/**
 * The stored messages of the dialog, oldest first. With the [source] NETWORK, the server's latest page of its
 * history (messages.getHistory, [PAGE_SIZE] messages, newest first) is stored before.
 */
class MsgHistoryGetCmd(private val dialogId: Int, private val source: Source = Source.CACHE) : ImEngineCmd<List<Msg>>() {
    override fun onExecute(env: ImEnvironment): List<Msg> {
        if (source == Source.NETWORK) {
            val msgs = ImApiRequest("messages.getHistory") { list((it as JSONObject).optJSONArray("items"), MsgJson::parse) }
                .param("peer_id", dialogId).param("count", PAGE_SIZE).run()
            if (msgs.isNotEmpty()) {
                // Nothing is newer than the page; nothing is older when it is not full.
                MsgHistoryFromServerMergeTask.Builder().setDialogId(dialogId).setMsgListAndAnchor(msgs, msgs.first().vkId)
                    .setFetchBefore(msgs.size < PAGE_SIZE).setFetchAfter(true).build().merge(env)
            }
        }
        return env.storage().messages().getMsgs(dialogId)
    }

    companion object {
        const val PAGE_SIZE = 50
    }
}
