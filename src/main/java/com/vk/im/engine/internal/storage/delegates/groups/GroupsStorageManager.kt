/*
 * Groups in the groups table, stored with the flag false and rebuilt from id and name; other
 * columns are ignored on reading.
 */
package com.vk.im.engine.internal.storage.delegates.groups

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl
import com.vk.im.engine.internal.storage.delegates.ProfilesStorageManager
import com.vk.im.engine.models.groups.Group

class GroupsStorageManager(env: StorageEnvironmentImpl) :
        ProfilesStorageManager<Group>(env, "groups", { false }, { id, name, _, _, _ -> Group(id, name) })
