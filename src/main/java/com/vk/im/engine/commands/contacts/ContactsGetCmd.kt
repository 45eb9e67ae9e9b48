/*
 * Collects the user's friends from the server and, when the phone book is synced, adds the users
 * the server matches to the device's phone numbers. Both answers are merged into one profile set,
 * stored with the current time, and returned as users sorted by name.
 */
package com.vk.im.engine.commands.contacts

import android.provider.ContactsContract.CommonDataKinds.Phone
import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.internal.api.ImApiRequest
import com.vk.im.engine.internal.api.profiles
import com.vk.im.engine.internal.api.run
import com.vk.im.engine.internal.merge.etc.ProfilesMergeTask
import com.vk.im.engine.models.users.User
import org.json.JSONObject

/** The user's friends and, with [syncPhoneBook], the users the server finds by the phone's contacts; stored. */
class ContactsGetCmd(private val syncPhoneBook: Boolean) : ImEngineCmd<List<User>>() {
    override fun onExecute(env: ImEnvironment): List<User> {
        val found = profiles(ImApiRequest("friends.get") { it as JSONObject }.run())
        if (syncPhoneBook) {
            val phones = ArrayList<String>()
            // Only the number column of every phone entry is read. A null cursor leaves the list
            // empty, and the import still runs with an empty phones value.
            env.getConfig().getContext().contentResolver.query(Phone.CONTENT_URI, arrayOf(Phone.NUMBER), null, null, null)?.use {
                while (it.moveToNext()) phones += it.getString(0)
            }
            found.merge(profiles(ImApiRequest("account.importContacts") { it as JSONObject }.param("phones", phones.joinToString(",")).run()))
        }
        ProfilesMergeTask(found, System.currentTimeMillis()).merge(env)
        // The users map is walked by index through size and valueAt, then sorted by name.
        return (0 until found.users.size()).map { found.users.valueAt(it) }.sortedBy { it.name }
    }
}
