package com.vk.im.ui.components.contacts.vc.nocontacts

import com.vk.im.engine.models.contacts.ContactSyncState

/** The row that stands for an empty list of contacts. */
class NoContactsItem(val state: ContactSyncState)

interface NoContactsCallback {
    fun requestPermission()

    fun addContact()
}
