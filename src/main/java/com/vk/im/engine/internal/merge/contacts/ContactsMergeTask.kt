package com.vk.im.engine.internal.merge.contacts

import android.util.SparseArray
import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.internal.merge.MergeTask
import com.vk.im.engine.models.contacts.Contact

/** Updates the stored contacts; with [placeContacts] the new ones are placed in the storage too. */
class ContactsMergeTask(
    private val contacts: SparseArray<Contact>,
    private val syncTime: Long,
    private val placeContacts: Boolean
) : MergeTask<SparseArray<Contact>>() {
    override fun onMerge(env: ImEnvironment): SparseArray<Contact> =
            contacts.also { env.storage().contactsStorageManager().put(it, syncTime, placeContacts) }
}
