/*
 * Reuses the shared profile storage for the users table, telling it how to read a user's flagged
 * state and how stored columns build a User.
 */
package com.vk.im.engine.internal.storage.delegates.users

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl
import com.vk.im.engine.internal.storage.delegates.ProfilesStorageManager
import com.vk.im.engine.models.users.User

class UsersStorageManager(env: StorageEnvironmentImpl) :
        ProfilesStorageManager<User>(env, "users", { it.isFlagged() }, { id, name, flagged, online, lastSeen -> User(id, name, flagged, online = online, lastSeen = lastSeen) })
