/*
 * Shows one selected profile in a preview list, with its avatar and its nominative-case name, and
 * a close button that asks the callback to remove that profile.
 */
package com.vk.im.ui.components.contacts.vc.selection

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.extensions.setOnClick
import com.vk.im.engine.models.Profile
import com.vk.im.engine.models.users.UserNameCase
import com.vk.im.ui.R
import com.vk.im.ui.views.avatars.AvatarView

internal class UserVh(view: View, private val callback: SelectionPreviewCallback) : RecyclerView.ViewHolder(view) {

    private val avatar: AvatarView = view.findViewById(R.id.vkim_avatar)
    private val closeButton: View = view.findViewById(R.id.vkim_close_btn)
    private val nameView: TextView = view.findViewById(R.id.vkim_name)

    private lateinit var profile: Profile

    init {
        // The listener is set once and reads profile at tap time, so after a rebind it removes the
        // newly bound profile, not the first one.
        closeButton.setOnClick { callback.remove(profile) }
    }

    fun bind(profile: Profile) {
        this.profile = profile
        avatar.bindProfile(profile)
        nameView.setText(profile.name(UserNameCase.NOM))
    }

}
