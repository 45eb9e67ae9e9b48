package com.vk.im.engine.models.messages

/** Where a message being sent comes from. */
sealed class MsgSendSource {
    /** The dialog screen's input. */
    object Default : MsgSendSource()
}
