/*
 * Looks up each email id it receives through accept in profiles.emails and passes the found email
 * to the view holder; unknown ids are skipped.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.utils.collection.IntCollection

class EmailBinder(
    private val profiles: ProfilesSimpleInfo,
    private val viewHolder: VhBase
) : IntCollection.IntConsumer {

    override fun accept(emailId: Int) {
        val email = profiles.emails[emailId] ?: return
        viewHolder.updateEmail(email)
    }
}
