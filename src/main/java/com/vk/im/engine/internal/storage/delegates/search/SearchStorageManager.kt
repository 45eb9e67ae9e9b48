/*
 * Takes a storage environment but keeps no state and defines no operations.
 */
package com.vk.im.engine.internal.storage.delegates.search

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl

class SearchStorageManager(env: StorageEnvironmentImpl)
