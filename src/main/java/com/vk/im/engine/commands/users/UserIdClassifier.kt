/*
 * Sorts each user id it is fed into one of two output sets: ids with no User in the map become
 * missing, and known users marked flagged become flagged.
 */
package com.vk.im.engine.commands.users

import android.util.SparseArray
import com.vk.im.engine.models.users.User
import com.vk.im.engine.utils.collection.IntArraySet
import com.vk.im.engine.utils.collection.IntCollection

/**
 * Раскладывает id пользователей: отсутствующие в [users] попадают в [missingIds],
 * помеченные — в [flaggedIds]
 */
internal class UserIdClassifier(
    private val users: SparseArray<User>,
    private val missingIds: IntArraySet,
    private val flaggedIds: IntArraySet
) : IntCollection.IntConsumer {
    override fun accept(userId: Int) {
        val user = users.get(userId)
        when {
            user == null -> missingIds.add(userId)
            // A missing id never reaches the flag check, so each id lands in at most one set;
            // known users that are not flagged are left out of both.
            user.isFlagged() -> flaggedIds.add(userId)
            else -> Unit
        }
    }
}
