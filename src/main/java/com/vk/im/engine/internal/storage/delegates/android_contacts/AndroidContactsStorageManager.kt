/*
 * Built from the shared storage environment; holds no reference to it and has no members.
 */
package com.vk.im.engine.internal.storage.delegates.android_contacts

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl

class AndroidContactsStorageManager(env: StorageEnvironmentImpl)
