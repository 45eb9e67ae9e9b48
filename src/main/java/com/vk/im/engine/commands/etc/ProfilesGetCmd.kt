/*
 * Returns stored profiles for a set of user, contact, email and group ids, and may refresh users
 * from users.get first. Only users are ever fetched, while contacts, emails and groups are read
 * from storage as they are.
 */
package com.vk.im.engine.commands.etc

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.commands.users.MissingUserIdCollector
import com.vk.im.engine.commands.users.UserIdClassifier
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.api.profiles
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.internal.merge.etc.ProfilesMergeTask
import com.vk.im.engine.models.ProfilesIds
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.Source
import com.vk.im.engine.utils.collection.IntArraySet
import org.json.JSONObject

/**
 * Reads the profiles of the given ids from the storage. Before, with the [Source] ACTUAL the users missing there
 * are fetched from the server (users.get) and stored; with NETWORK, those flagged out of date too.
 */
class ProfilesGetCmd(private val args: ProfilesInfoGetArgs) : ImEngineCmd<ProfilesInfo>() {
    override fun onExecute(env: ImEnvironment): ProfilesInfo {
        val storage = env.storage()
        val ids = args.ids
        // CACHE skips the server entirely.
        if (args.source != Source.CACHE) {
            val stored = storage.usersStorageManager().get(ids.users)
            val fetch = IntArraySet()
            // Under NETWORK the one fetch set is passed to UserIdClassifier for both outputs, so
            // every id it puts in either output is fetched. Under ACTUAL only the ids
            // MissingUserIdCollector gathers are fetched.
            ids.users.forEach(if (args.source == Source.NETWORK) UserIdClassifier(stored, fetch, fetch) else MissingUserIdCollector(stored, fetch))
            val userIds = ArrayList<Int>().also { list -> fetch.forEach { list.add(it) } }
            if (userIds.isNotEmpty()) {
                // The answer array is wrapped in a profiles field so the shared profiles parser
                // can read it.
                val users = ImApiRequest("users.get") { profiles(JSONObject().put("profiles", it)) }.param("user_ids", userIds.joinToString(",")).run()
                // Fetched users are stored with the current time before the final read, so the
                // read below returns them.
                ProfilesMergeTask(users, System.currentTimeMillis()).merge(env)
            }
        }
        return ProfilesInfo(ProfilesSimpleInfo().apply {
            users = storage.usersStorageManager().get(ids.users)
            contacts = storage.contactsStorageManager().get(ids.contacts)
            emails = storage.emailsStorageManager().get(ids.emails)
            groups = storage.groupsStorageManager().get(ids.groups)
        })
    }
}

/**
 * The Builder defaults to CACHE and an empty id set.
 */
class ProfilesInfoGetArgs(val source: Source, val ids: ProfilesIds) {
    class Builder {
        private var source = Source.CACHE
        private var ids = ProfilesIds()

        fun setSource(source: Source) = apply { this.source = source }

        fun setIds(ids: ProfilesIds) = apply { this.ids = ids }

        fun build() = ProfilesInfoGetArgs(source, ids)
    }
}
