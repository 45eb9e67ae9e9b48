/*
 * States of contact syncing: in progress, failed, done, or permission missing.
 */
package com.vk.im.engine.models.contacts

enum class ContactSyncState {
    SYNCING,
    FAILED,
    SYNCED,
    NO_PERMISSION
}
