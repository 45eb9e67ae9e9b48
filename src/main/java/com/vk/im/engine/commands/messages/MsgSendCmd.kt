package com.vk.im.engine.commands.messages

import android.os.SystemClock
import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.models.Weight
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.MsgFromUser
import com.vk.im.engine.models.messages.MsgSyncState
import com.vk.im.engine.models.messages.NestedMsg
import com.vk.im.engine.models.messages.WithUserContent
import com.vk.im.engine.reporters.MsgSendReporter
import com.vk.im.engine.reporters.PendingSendRemover
import com.vk.log.L
import org.json.JSONArray

/**
 * Sends a message to the dialog: [text], [attaches], the stored messages [fwdMsgIds] forwarded and the message
 * [replyMsg] replied to. It is stored at once as the dialog's newest message (SENDING), sent to the server
 * (messages.send), and stored with its server id (DONE); when the server refuses it, it is deleted again. While it
 * is sent, its report is pending ([MsgSendReporter]): one not answered in [REPORT_DELAY_MS] is logged.
 */
class MsgSendCmd(
    private val dialogId: Int,
    private val text: String,
    private val attaches: List<Attach> = emptyList(),
    private val fwdMsgIds: IntArray? = null,
    private val replyMsg: Msg? = null
) : ImEngineCmd<Msg>() {
    override fun onExecute(env: ImEnvironment): Msg {
        val storage = env.storage().messages()
        val fwd = storage.getMsgs(fwdMsgIds ?: IntArray(0))
        val msg = MsgFromUser()
        msg.dialogId = dialogId
        msg.from = env.getConfig().getMember()
        msg.time = System.currentTimeMillis()
        msg.body = text
        msg.attachList = attaches
        msg.fwd = fwd.filterIsInstance<WithUserContent>().map(::nested)
        msg.reply = (replyMsg as? WithUserContent)?.let(::nested)
        msg.weight = Weight((storage.getLastHistoryEntry(dialogId)?.weight?.value ?: 0) + 1)
        msg.syncState = MsgSyncState.SENDING
        storage.putMessages(listOf(msg))
        val listener = object : MsgSendReporter.Listener {}
        MsgSendReporter.pending[MsgSendReporter.key(dialogId, msg.localId)] = listener
        MsgSendReporter.reporterHandler.postAtTime({ L.warning("Message ${msg.localId} to $dialogId not sent yet") },
                MsgSendReporter, SystemClock.uptimeMillis() + REPORT_DELAY_MS)
        try {
            msg.vkId = ImApiRequest("messages.send") { it as Int }.param("peer_id", dialogId).param("message", text)
                .param("attachments", JSONArray(attaches.map { it.json }).toString())
                .param("forward_messages", fwd.filter { !it.isLocal }.joinToString(",") { it.vkId.toString() })
                .param("reply_to", replyMsg?.vkId ?: 0).run()
        } catch (e: Exception) {
            storage.deleteRange(dialogId, msg.weight, msg.weight)
            throw e
        } finally {
            MsgSendReporter.reporterHandler.post(PendingSendRemover(listener, dialogId, msg.localId))
        }
        msg.syncState = MsgSyncState.DONE
        storage.updateMessages(listOf(msg))
        return msg
    }

    private fun nested(content: WithUserContent) =
        NestedMsg(content.from, content.time, content.body, content.attachList, content.fwd, content.reply)

    companion object {
        const val REPORT_DELAY_MS = 10_000L
    }
}
