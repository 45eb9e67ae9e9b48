package com.vk.im.engine.internal.storage

import com.vk.im.engine.utils.collection.IntCollection

/** Hears of the message rows (local ids) created, updated and deleted in the storage. */
fun interface StorageChangesListener {
    fun onMessagesChanged(created: IntCollection, updated: IntCollection, deleted: IntCollection)
}
