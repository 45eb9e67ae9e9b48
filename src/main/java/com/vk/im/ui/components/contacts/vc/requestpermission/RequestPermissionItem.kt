package com.vk.im.ui.components.contacts.vc.requestpermission

import com.vk.im.engine.models.contacts.ContactSyncState

/** The row that asks for the permission to sync the phone's contacts. */
class RequestPermissionItem(val state: ContactSyncState)

interface RequestPermissionCallback {
    fun requestPermission()

    fun dismiss()
}
