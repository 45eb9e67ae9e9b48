/*
 * Looks up each group id it receives through accept in profiles.groups and passes the found group
 * to the view holder; unknown ids are skipped.
 */
package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.utils.collection.IntCollection

class GroupBinder(
    private val profiles: ProfilesSimpleInfo,
    private val viewHolder: VhBase
) : IntCollection.IntConsumer {

    override fun accept(groupId: Int) {
        val group = profiles.groups[groupId] ?: return
        viewHolder.updateGroup(group)
    }
}
