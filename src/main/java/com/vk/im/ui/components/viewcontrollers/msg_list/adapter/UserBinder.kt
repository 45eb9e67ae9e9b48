/*
 * Looks up each user id it receives through accept in profiles.users and passes the found user to
 * the view holder; unknown ids are skipped.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.utils.collection.IntCollection

class UserBinder(
    private val profiles: ProfilesSimpleInfo,
    private val viewHolder: VhBase
) : IntCollection.IntConsumer {

    override fun accept(userId: Int) {
        val user = profiles.users[userId] ?: return
        viewHolder.updateUser(user)
    }
}
