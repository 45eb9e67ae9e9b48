/*
 * A contacts list row holding the sync state, plus what its view can ask for: permission or
 * dismissal.
 */
package com.vk.im.ui.components.contacts.vc.requestpermission

import com.vk.im.engine.models.contacts.ContactSyncState

class RequestPermissionItem(val state: ContactSyncState)

interface RequestPermissionCallback {
    fun requestPermission()

    fun dismiss()
}
