package com.vk.im.engine.models.dialogs

/** MAIN: every dialog; UNREAD: the dialogs with unread messages; ALL: every dialog, as the list's filter names it. */
enum class DialogsFilter {
    MAIN,
    UNREAD,
    ALL
}
