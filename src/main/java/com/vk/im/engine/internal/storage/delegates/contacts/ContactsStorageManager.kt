/*
 * Contacts in the contacts table: each is stored with the flag false and rebuilt from its id and
 * name alone.
 */
package com.vk.im.engine.internal.storage.delegates.contacts

import com.vk.im.engine.internal.storage.StorageEnvironmentImpl
import com.vk.im.engine.internal.storage.delegates.ProfilesStorageManager
import com.vk.im.engine.models.contacts.Contact

class ContactsStorageManager(env: StorageEnvironmentImpl) :
        ProfilesStorageManager<Contact>(env, "contacts", { false }, { id, name, _, _, _ -> Contact(id, name) })
