package com.vk.im.engine.models.dialogs

import com.vk.im.engine.models.Member
import com.vk.im.engine.models.MsgRequestStatus

/** A dialog as the server gives it; [sortId] is its weight in the dialogs list (0: not listed). */
class DialogApiModel(
    val id: Int,
    val sortId: Long,
    val unreadCount: Int,
    val isPinned: Boolean,
    val title: String? = null,
    val isCasper: Boolean = false,
    val members: List<Member> = emptyList(),
    val bar: String? = null,
    val businessNotifyInfo: BusinessNotifyInfo? = null,
    val isBusinessNotifyInfoVisible: Boolean = false,
    val msgRequestStatus: MsgRequestStatus = MsgRequestStatus.NONE,
    val pinnedMsgContent: String? = null,
    val themeName: DialogThemeName = DialogThemeName.Default,
    val chatSettings: String? = null
)
