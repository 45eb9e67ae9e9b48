package com.vk.im.engine.models.dialogs

import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MsgRequestStatus
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.messages.Msg

/**
 * A dialog, by its peer id: a user's (the user id), a group's (minus the group id) or a chat's (above
 * [CHAT_ID_OFFSET]). A chat has a [title] and [members]; a casper chat keeps no history.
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
    val lastMsg: Msg? = null
) {
    fun isCasper(): Boolean = casper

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
