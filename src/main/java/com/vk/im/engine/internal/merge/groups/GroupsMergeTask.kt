/*
 * Stores the groups with a sync time chosen by the caller, not read from the clock here, and
 * returns the array it was given.
 */
package com.vk.im.engine.internal.merge.groups

import android.util.SparseArray
import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.internal.merge.MergeTask
import com.vk.im.engine.models.groups.Group

/** Stores the groups synced at [syncTime]. */
class GroupsMergeTask(private val groups: SparseArray<Group>, private val syncTime: Long) : MergeTask<SparseArray<Group>>() {
    override fun onMerge(env: ImEnvironment): SparseArray<Group> =
            groups.also { env.storage().groupsStorageManager().put(it, syncTime) }
}
