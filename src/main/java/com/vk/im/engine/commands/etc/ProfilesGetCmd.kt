package com.vk.im.engine.commands.etc

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.models.ProfilesIds
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.Source

/** Reads the profiles of the given ids from the storage (the only [Source] there is). */
class ProfilesGetCmd(private val args: ProfilesInfoGetArgs) : ImEngineCmd<ProfilesInfo>() {
    override fun onExecute(env: ImEnvironment): ProfilesInfo {
        val storage = env.storage()
        val ids = args.ids
        return ProfilesInfo(ProfilesSimpleInfo().apply {
            users = storage.usersStorageManager().get(ids.users)
            contacts = storage.contactsStorageManager().get(ids.contacts)
            emails = storage.emailsStorageManager().get(ids.emails)
            groups = storage.groupsStorageManager().get(ids.groups)
        })
    }
}

class ProfilesInfoGetArgs(val source: Source, val ids: ProfilesIds) {
    class Builder {
        private var source = Source.CACHE
        private var ids = ProfilesIds()

        fun setSource(source: Source) = apply { this.source = source }

        fun setIds(ids: ProfilesIds) = apply { this.ids = ids }

        fun build() = ProfilesInfoGetArgs(source, ids)
    }
}
