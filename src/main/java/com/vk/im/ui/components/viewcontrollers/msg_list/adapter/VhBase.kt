package com.vk.im.ui.components.viewcontrollers.msg_list.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.vk.im.engine.models.Profile
import com.vk.im.engine.models.contacts.Contact
import com.vk.im.engine.models.emails.Email
import com.vk.im.engine.models.groups.Group
import com.vk.im.engine.models.users.User

/** A holder of the message list that shows profiles: the binders hand it the ones that changed. */
abstract class VhBase(view: View) : RecyclerView.ViewHolder(view) {
    /** A profile it may show changed. */
    abstract fun updateProfile(profile: Profile)

    fun updateContact(contact: Contact) = updateProfile(contact)

    fun updateEmail(email: Email) = updateProfile(email)

    fun updateGroup(group: Group) = updateProfile(group)

    fun updateUser(user: User) = updateProfile(user)
}
