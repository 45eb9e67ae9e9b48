package com.vk.im.engine.internal.storage.delegates.system

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl

/** Facts about the storage itself. */
class SystemStorageManager(private val env: StorageEnvironmentImpl) {
    /** The version of the schema the stored data was written with. */
    fun getStoreVersion(): Int = env.query("PRAGMA user_version") { it.getInt(0) }.first()
}
