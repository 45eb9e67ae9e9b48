package com.vk.im.engine.models

/** A message request of a dialog: none, waiting for the user's answer, accepted or rejected. */
enum class MsgRequestStatus {
    NONE,
    PENDING,
    ACCEPTED,
    REJECTED
}
