/*
 * Stores the users with a sync time chosen by the caller, not read from the clock here, and
 * returns the array it was given.
 */
package com.vk.im.engine.internal.merge.users

import android.util.SparseArray
import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.internal.merge.MergeTask
import com.vk.im.engine.models.users.User

/** Stores the users synced at [syncTime]. */
class UsersMergeTask(private val users: SparseArray<User>, private val syncTime: Long) : MergeTask<SparseArray<User>>() {
    override fun onMerge(env: ImEnvironment): SparseArray<User> =
            users.also { env.storage().usersStorageManager().put(it, syncTime) }
}
