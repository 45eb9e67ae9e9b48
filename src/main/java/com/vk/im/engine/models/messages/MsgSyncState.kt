/*
 * The send state of a message; a new Msg starts at DONE.
 */
package com.vk.im.engine.models.messages

enum class MsgSyncState {
    DONE,
    SENDING
}
