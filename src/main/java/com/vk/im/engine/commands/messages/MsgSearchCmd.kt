/*
 * Runs one page of server search in one of two modes. Conversation search merges the found dialogs
 * and their data into storage and returns them as stored. Message search returns the messages
 * unstored and reads their dialogs through DialogsGetByIdCmd. Both modes give a next offset only
 * after a full page.
 */
package com.vk.im.engine.commands.messages

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.commands.dialogs.DialogsGetByIdArgs
import com.vk.im.engine.commands.dialogs.DialogsGetByIdCmd
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.api.MsgJson
import com.vk.im.engine.internal.api.conversationsRequest
import com.vk.im.engine.internal.api.list
import com.vk.im.engine.internal.api.profiles
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.internal.merge.dialogs.DialogInfoMergeTask
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.messages.Msg
import org.json.JSONObject

/** A page of search results: the dialogs (or messages and their dialogs) found, and the next offset. */
class MsgSearchResult(val dialogs: List<Dialog>, val msgs: List<Msg>, val profiles: ProfilesSimpleInfo, val nextOffset: Int?)

/** Searches the server for the dialogs (stored) or the messages (of the dialog [peerId] unless 0) holding [query]. */
class MsgSearchCmd(private val mode: SearchMode, private val query: String, private val peerId: Int, private val offset: Int,
    private val limit: Int) : ImEngineCmd<MsgSearchResult>() {
    override fun onExecute(env: ImEnvironment): MsgSearchResult {
        if (mode == SearchMode.PEERS) {
            val answer = conversationsRequest("messages.searchConversations").param("q", query).param("offset", offset)
                .param("count", limit).run()
            env.storage().transaction {
                DialogInfoMergeTask(answer.dialogs).merge(env)
                answer.mergeMsgsAndProfiles(env)
            }
            // Results keep the server's order, and dialogs with no stored value after the merge
            // are dropped.
            val stored = env.storage().dialogs().get(answer.dialogs.map { it.id })
            val dialogs = answer.dialogs.mapNotNull { stored.getValue(it.id).value }
            return MsgSearchResult(dialogs, emptyList(), answer.profiles, next(dialogs.size))
        }
        val json = ImApiRequest("messages.search") { it as JSONObject }.param("q", query).param("peer_id", peerId)
            .param("offset", offset).param("count", limit).run()
        val msgs = list(json.optJSONArray("items"), MsgJson::parse)
        // Each distinct dialog is read once, from storage when present and not expired, otherwise
        // from the server, which also stores it.
        val dialogs = msgs.map { it.dialogId }.distinct().mapNotNull {
            env.submit(this, DialogsGetByIdCmd(DialogsGetByIdArgs(it, Source.ACTUAL, true, null))).getValue(it).value
        }
        return MsgSearchResult(dialogs, msgs, profiles(json), next(msgs.size))
    }

    /**
     * A short page means the end. With limit 20 and offset 40, 20 results give 60 and 15 results
     * give null.
     */
    private fun next(count: Int): Int? = if (count < limit) null else offset + count
}
