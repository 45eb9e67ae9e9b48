/*
 * Emails in the emails table: the name column holds the address, the flag is stored false, and
 * reads use only id and address.
 */
package com.vk.im.engine.internal.storage.delegates.emails

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl
import com.vk.im.engine.internal.storage.delegates.ProfilesStorageManager
import com.vk.im.engine.models.emails.Email

class EmailsStorageManager(env: StorageEnvironmentImpl) :
        ProfilesStorageManager<Email>(env, "emails", { false }, { id, address, _, _, _ -> Email(id, address) })
