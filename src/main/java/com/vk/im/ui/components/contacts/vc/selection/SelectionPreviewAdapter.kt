/*
 * Lists the selected profiles as preview rows, each holder getting the callback so it can ask for
 * its profile's removal. profiles is a public mutable list that nothing here watches, so whoever
 * changes it must also notify the adapter.
 */
package com.vk.im.ui.components.contacts.vc.selection

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vk.im.engine.models.Profile
import com.vk.im.ui.R

interface SelectionPreviewCallback {
    fun remove(profile: Profile)
}

internal class SelectionPreviewAdapter(private val callback: SelectionPreviewCallback) : RecyclerView.Adapter<UserVh>() {
    val profiles = ArrayList<Profile>()

    override fun getItemCount() = profiles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        UserVh(LayoutInflater.from(parent.context).inflate(R.layout.vkim_contacts_selected_item, parent, false), callback)

    override fun onBindViewHolder(holder: UserVh, position: Int) = holder.bind(profiles[position])
}
