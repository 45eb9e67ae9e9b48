/*
 * Returns a dialog list from storage, refreshing it whole from messages.getConversations first
 * when no list is stored or a network read is asked for. profilesOf gathers the user and group ids
 * that the dialogs, members and messages mention, and reads them through ProfilesGetCmd from cache
 * only.
 */
package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.commands.etc.ProfilesGetCmd
import com.vk.im.engine.commands.etc.ProfilesInfoGetArgs
import com.vk.im.engine.internal.api.conversationsRequest
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.internal.merge.dialogs.DialogsHistoryMergeTask
import com.vk.im.engine.models.Direction
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesIds
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.Weight
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogExt
import com.vk.im.engine.models.dialogs.DialogsFilter
import com.vk.im.engine.models.messages.Msg
import com.vk.im.engine.models.messages.WithUserContent

/**
 * The dialogs list of [filter], by weight, newest first, from the storage; while the storage holds no list, or
 * with the [source] NETWORK, it is first loaded whole from the server.
 */
class DialogsGetCmd(private val filter: DialogsFilter, private val source: Source = Source.CACHE) : ImEngineCmd<List<DialogExt>>() {
    override fun onExecute(env: ImEnvironment): List<DialogExt> {
        // Only UNREAD keeps its own stored list, and every other filter reads the MAIN list.
        val stored = if (filter == DialogsFilter.UNREAD) filter else DialogsFilter.MAIN
        val history = env.storage().dialogs().history()
        if (history.getMeta(stored) == null || source == Source.NETWORK) {
            val answer = conversationsRequest("messages.getConversations").run()
            env.storage().transaction {
                // The server answer is always merged as the MAIN list, spanning max weight down to
                // start, even when UNREAD was asked for.
                DialogsHistoryMergeTask(answer.dialogs, DialogsFilter.MAIN, Weight.max(), Weight.start(), true, true).merge(env)
                answer.mergeMsgsAndProfiles(env)
            }
        }
        // Entries are read from max weight backwards, and those with a sortId of 0 or below are
        // dropped.
        val ids = history.getEntries(Weight.max(), stored, Direction.BEFORE, Weight.start()).filter { it.sortId > 0 }.map { it.dialogId }
        val dialogs = env.storage().dialogs().get(ids)
        // Ids with no stored dialog value add nothing to the profile lookup.
        val profiles = profilesOf(env, ids.mapNotNull { dialogs.getValue(it).value })
        return ids.map { DialogExt(dialogs.getValue(it), profiles) }
    }
}

/** The stored profiles that name the dialogs, their members and the senders of their messages and of [msgs]. */
fun profilesOf(env: ImEnvironment, dialogs: List<Dialog>, msgs: List<Msg> = emptyList()): ProfilesSimpleInfo {
    val ids = ProfilesIds()
    fun add(member: Member) {
        // Positive ids are users and negative ids are groups, stored by absolute value, and 0 adds
        // nothing. For example, -42 adds group 42.
        if (member.id > 0) ids.users.add(member.id) else if (member.id < 0) ids.groups.add(-member.id)
    }
    fun addSenders(content: WithUserContent?) {
        content ?: return
        add(content.from)
        // Forwards and replies nest, so senders are collected recursively at every level.
        content.fwd.forEach { addSenders(it) }
        addSenders(content.reply)
    }
    for (dialog in dialogs) {
        // A non-chat dialog's id is its peer, so that id is added as a member itself.
        if (!dialog.isChat()) add(Member(dialog.id))
        dialog.members.forEach { add(it) }
    }
    (dialogs.flatMap { listOfNotNull(it.lastMsg, it.pinnedMsg) } + msgs).forEach { add(it.from); addSenders(it as? WithUserContent) }
    return env.submit(env, ProfilesGetCmd(ProfilesInfoGetArgs(Source.CACHE, ids))).toSimpleInfo()
}
