/*
 * Accepts a storage environment as a constructor argument, but neither stores it nor declares
 * members.
 */
package com.vk.im.engine.internal.storage.delegates.upload

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl

class UploadStorageManager(env: StorageEnvironmentImpl)
