package com.vk.im.engine.models.dialogs

/** A dialog as the server gives it; [sortId] is its weight in the dialogs list (0: not listed). */
class DialogApiModel(val id: Int, val sortId: Long, val unreadCount: Int, val isPinned: Boolean)
