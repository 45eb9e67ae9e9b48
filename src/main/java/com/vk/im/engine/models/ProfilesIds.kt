package com.vk.im.engine.models

import android.util.SparseArray
import com.vk.im.engine.utils.collection.IntArraySet

/** Ids of profiles, by type. */
class ProfilesIds {
    val users = IntArraySet()
    val contacts = IntArraySet()
    val emails = IntArraySet()
    val groups = IntArraySet()

    /** Adds the ids of every profile in [info]. */
    fun add(info: ProfilesSimpleInfo) {
        addKeys(users, info.users)
        addKeys(contacts, info.contacts)
        addKeys(emails, info.emails)
        addKeys(groups, info.groups)
    }

    private fun addKeys(ids: IntArraySet, profiles: SparseArray<*>) {
        for (i in 0 until profiles.size()) ids.add(profiles.keyAt(i))
    }
}
