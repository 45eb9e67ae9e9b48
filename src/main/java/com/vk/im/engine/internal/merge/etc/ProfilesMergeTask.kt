package com.vk.im.engine.internal.merge.etc

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.etc.ProfilesGetCmd
import com.vk.im.engine.commands.etc.ProfilesInfoGetArgs
import com.vk.im.engine.events.OnProfilesUpdatedEvent
import com.vk.im.engine.internal.merge.MergeTask
import com.vk.im.engine.internal.merge.emails.EmailsMergeTask
import com.vk.im.engine.internal.merge.groups.GroupsMergeTask
import com.vk.im.engine.internal.merge.contacts.ContactsMergeTask
import com.vk.im.engine.internal.merge.users.UsersMergeTask
import com.vk.im.engine.models.ProfilesIds
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.Source

/**
 * [MergeTask] that merges the new information about profiles into the storage.
 * @property profiles new information about profiles, it is required
 * @property syncTime Time when those [profiles] was synced
 */
class ProfilesMergeTask(
        private val profiles: ProfilesSimpleInfo,
        private val syncTime: Long,
        private val placeContacts: Boolean = false
) : MergeTask<ProfilesSimpleInfo>() {

    /**
     * Returns profile info read back from the cache after the merges, so it reflects the stored
     * state rather than [profiles] as passed in; the screens hear it as an [OnProfilesUpdatedEvent].
     */
    override fun onMerge(env: ImEnvironment): ProfilesSimpleInfo {
        // Merge new profiles
        val result = ProfilesSimpleInfo()
        // The four merges share one transaction, so contacts, users, emails and groups are
        // committed together.
        env.storage().transaction(fun(storageManager) {
            result.setContacts(ContactsMergeTask(profiles.contacts, syncTime, placeContacts).merge(env))
            result.setUsers(UsersMergeTask(profiles.users, syncTime).merge(env))
            result.setEmails(EmailsMergeTask(profiles.emails).merge(env))
            result.setGroups(GroupsMergeTask(profiles.groups, syncTime).merge(env))
        }
        )
        // Return information about these profiles
        val cmdArgs = with(ProfilesInfoGetArgs.Builder()) {
            // Reads only from the cache and makes no network call, so the result is exactly what
            // was just stored.
            setSource(Source.CACHE)
            // Requests every profile id found in the input, whatever its type.
            setIds(ProfilesIds().apply { add(profiles) })
            build()
        }
        return env.submit(this, ProfilesGetCmd(cmdArgs)).toSimpleInfo().also { env.emitEvent(null, OnProfilesUpdatedEvent(it)) }
    }
}
