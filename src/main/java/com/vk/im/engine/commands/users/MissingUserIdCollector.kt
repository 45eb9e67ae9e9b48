/*
 * Collects into the given set every user id that has no entry in the given user map, acting as a
 * consumer fed one id at a time.
 */
package com.vk.im.engine.commands.users

import android.util.SparseArray
import com.vk.core.extensions.containsKey
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntCollection

/**
 * Собирает в [missingIds] id пользователей, которых нет в [users]
 */
internal class MissingUserIdCollector(
    private val users: SparseArray<User>,
    private val missingIds: IntArraySet
) : IntCollection.IntConsumer {
    override fun accept(userId: Int) {
        // Only absence counts: an id whose stored User is null still has a key and is not added.
        if (!users.containsKey(userId)) {
            missingIds.add(userId)
        }
    }
}
