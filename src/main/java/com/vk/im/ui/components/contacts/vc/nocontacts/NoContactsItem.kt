/*
 * A contacts list row holding the sync state, plus the two requests its view can make.
 */
package com.vk.im.ui.components.contacts.vc.nocontacts

import com.vk.im.engine.models.contacts.ContactSyncState

class NoContactsItem(val state: ContactSyncState)

interface NoContactsCallback {
    fun requestPermission()

    fun addContact()
}
