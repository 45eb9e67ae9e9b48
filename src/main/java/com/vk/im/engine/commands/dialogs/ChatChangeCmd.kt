package com.vk.im.engine.commands.dialogs

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.events.OnDialogsUpdatedEvent
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.api.list
import com.vk.im.engine.internal.api.profiles
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.Weight
import com.vk.im.engine.models.chats.ChatInviteLink
import com.vk.im.engine.models.dialogs.DialogMember
import org.json.JSONObject

/** Changes the chat [dialogId] by the API [method] with [params], then reads the dialog from the server again. */
class ChatChangeCmd(private val dialogId: Int, private val method: String, private vararg val params: Pair<String, Any>) :
    ImEngineCmd<Unit>() {
    override fun onExecute(env: ImEnvironment) {
        val request = ImApiRequest(method) {}.param("peer_id", dialogId)
        params.forEach { (name, value) -> request.param(name, value.toString()) }
        request.run()
        env.submit(this, DialogsGetByIdCmd(DialogsGetByIdArgs(dialogId, Source.NETWORK, true, null)))
    }
}

/** Deletes the dialog's messages on the server and in the storage. */
class DialogClearHistoryCmd(private val dialogId: Int) : ImEngineCmd<Unit>() {
    override fun onExecute(env: ImEnvironment) {
        ImApiRequest("messages.deleteConversation") {}.param("peer_id", dialogId).run()
        env.storage().messages().deleteRange(dialogId, Weight.start(), Weight.max())
        env.emitEvent(null, OnDialogsUpdatedEvent(env.storage().dialogs().get(listOf(dialogId))))
    }
}

/** The members of a chat and those invited, with their profiles (online too). */
class ChatMembersGetCmd(private val dialogId: Int) : ImEngineCmd<Pair<List<DialogMember>, ProfilesSimpleInfo>>() {
    override fun onExecute(env: ImEnvironment) = ImApiRequest("messages.getConversationMembers") { answer ->
        val json = answer as JSONObject
        list(json.optJSONArray("items")) {
            DialogMember(Member(it.getInt("member_id")), it.optBoolean("can_kick"), it.optBoolean("is_invited"), it.optLong("invite_date") * 1000)
        } to profiles(json)
    }.param("peer_id", dialogId).run()
}

/** The chat's invite link; [reset] makes a new one. */
class ChatInviteLinkGetCmd(private val dialogId: Int, private val reset: Boolean) : ImEngineCmd<ChatInviteLink>() {
    override fun onExecute(env: ImEnvironment) = ImApiRequest("messages.getInviteLink") { ChatInviteLink((it as JSONObject).getString("link")) }
        .param("peer_id", dialogId).param("reset", if (reset) 1 else 0).run()
}
