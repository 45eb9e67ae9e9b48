package com.vk.im.engine.models.dialogs

import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MsgRequestStatus
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.messages.Msg
import org.json.JSONObject

/**
 * A dialog, by its peer id: a user's (the user id), a group's (minus the group id) or a chat's (above
 * [CHAT_ID_OFFSET]). A chat has a [title] and [members]; a casper chat keeps no history. Its messages are painted
 * in the dialog theme [themeName].
 */
class Dialog @JvmOverloads constructor(
    val id: Int,
    val title: String? = null,
    val unreadCount: Int = 0,
    private val casper: Boolean = false,
    val members: List<Member> = emptyList(),
    val bar: String? = null,
    val businessNotifyInfo: BusinessNotifyInfo? = null,
    val isBusinessNotifyInfoVisible: Boolean = false,
    val msgRequestStatus: MsgRequestStatus = MsgRequestStatus.NONE,
    val pinnedMsg: Msg? = null,
    val lastMsg: Msg? = null,
    val themeName: DialogThemeName = DialogThemeName.Default,
    val chatSettings: ChatSettings? = null
) {
    fun isCasper(): Boolean = casper

    val isChannel: Boolean get() = chatSettings?.isChannel == true

    /** A casper chat keeps no history, so it has no attachments to show. */
    val canShowAttaches: Boolean get() = !casper

    /** Whether notifications come at [time] (ms): not while disabled for ever (-1) or until a later time. */
    fun isNotificationsEnabled(time: Long): Boolean = (chatSettings?.disabledUntil ?: 0) in 0..time

    fun themeId(): DialogThemeName = themeName

    fun isChat(): Boolean = id > CHAT_ID_OFFSET

    companion object {
        const val CHAT_ID_OFFSET = 2_000_000_000
    }
}

/** The note a business sends to the dialog: its short [text] and what opening it shows ([description]). */
class BusinessNotifyInfo(val text: String, val description: String)

/** A dialog with the profiles that name it, its members and its messages' senders. */
class DialogExt(val dialogValue: EntityValue<Dialog>, val profiles: ProfilesSimpleInfo) {
    val dialog: Dialog get() = dialogValue.value!!
}

/** The members of a dialog, as the header reports them. */
class DialogMembersListExt(val members: List<Member>)

/** A chat's settings (the server's `chat_settings`), with what the signed-in user may do. */
class ChatSettings(json: JSONObject) {
    private val acl = json.optJSONObject("acl") ?: JSONObject()
    val title: String = json.optString("title")
    val ownerId = json.optInt("owner_id")
    val isChannel = json.optBoolean("is_channel")
    val casperChatId: String? = json.optString("casper_chat_id").ifEmpty { null }
    /** Until when (ms) notifications are off; -1: for ever. */
    val disabledUntil = json.optLong("disabled_until").let { if (it > 0) it * 1000 else it }
    val canChangeInfo = acl.optBoolean("can_change_info")
    val canChangeNotifications = acl.optBoolean("can_change_notifications")
    val canSeeInviteLink = acl.optBoolean("can_see_invite_link")
    val canReturn = acl.optBoolean("can_return")
    val canLeave = acl.optBoolean("can_leave")
}

/** A member of a chat, or one invited to it ([inviteTime], ms). */
class DialogMember(val member: Member = Member(), val canKick: Boolean = false, val isInvited: Boolean = false, val inviteTime: Long = 0)
