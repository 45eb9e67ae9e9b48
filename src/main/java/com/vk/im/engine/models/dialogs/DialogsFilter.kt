package com.vk.im.engine.models.dialogs

/** MAIN: every dialog; UNREAD: the dialogs with unread messages. */
enum class DialogsFilter {
    MAIN,
    UNREAD
}
