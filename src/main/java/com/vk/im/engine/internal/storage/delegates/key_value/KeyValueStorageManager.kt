/*
 * Gets the storage environment at construction but keeps it nowhere and has no members.
 */
package com.vk.im.engine.internal.storage.delegates.key_value

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl

class KeyValueStorageManager(env: StorageEnvironmentImpl)
