package com.vk.im.engine.models.messages

/** Whether the server holds no history of the dialog, as learnt at [storeVersion]. */
class MsgHistoryOnServerIsEmpty(val dialogId: Int, val isEmpty: Boolean, val storeVersion: Int)
