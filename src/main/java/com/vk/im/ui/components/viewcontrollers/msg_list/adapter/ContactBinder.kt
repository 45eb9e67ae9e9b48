/*
 * Looks up each contact id it receives through accept in profiles.contacts and passes the found
 * contact to the view holder; unknown ids are skipped.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.utils.collection.IntCollection

class ContactBinder(
    private val profiles: ProfilesSimpleInfo,
    private val viewHolder: VhBase
) : IntCollection.IntConsumer {

    override fun accept(contactId: Int) {
        val contact = profiles.contacts[contactId] ?: return
        viewHolder.updateContact(contact)
    }
}
