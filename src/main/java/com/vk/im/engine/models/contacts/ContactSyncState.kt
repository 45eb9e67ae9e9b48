package com.vk.im.engine.models.contacts

/** Where the sync of the phone's contacts is: running, failed, done, or not allowed (no permission). */
enum class ContactSyncState {
    SYNCING,
    FAILED,
    SYNCED,
    NO_PERMISSION
}
