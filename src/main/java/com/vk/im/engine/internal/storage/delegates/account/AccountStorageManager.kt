/*
 * Takes the shared storage environment but keeps no reference and declares no members.
 */
package com.vk.im.engine.internal.storage.delegates.account

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl

class AccountStorageManager(env: StorageEnvironmentImpl)
