package com.vk.im.engine.internal

object Validation {
    fun isValidDialogId(dialogId: Int): Boolean = dialogId != 0

    /** Server ids of messages are positive; 0 marks a local message. */
    fun isValidMsgVkId(msgVkId: Int): Boolean = msgVkId > 0
}
