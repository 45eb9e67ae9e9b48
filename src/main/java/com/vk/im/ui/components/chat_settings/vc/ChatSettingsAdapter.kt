/*
 * Models the chat settings screen's list as three row kinds: a header built from the dialog and
 * its profiles, one invite row, and one row per member. The adapter maps each row to a view type
 * and creates that type's holder with the shared AdapterCallback, through which holders report
 * taps. It then hands the row to the holder's bind. Assigning items replaces the whole list and
 * redraws every row, so callers always pass the complete list.
 */
package com.vk.im.ui.components.chat_settings.vc

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogMember

sealed class ListItems {
    class HeaderItem(val dialog: Dialog, val profiles: ProfilesSimpleInfo, val tempTitle: String?, val canCreateCasperChat: Boolean) : ListItems()

    object MembersInviteItem : ListItems()

    class MemberItem(val member: DialogMember, val profiles: ProfilesSimpleInfo) : ListItems()
}

interface AdapterCallback {
    fun onAvatarClick()
    fun onTitleChanged(title: String)
    fun onTitleNotChanged()
    fun onTitleSubmit(title: String)
    fun onAttachesClick()
    fun onSearchClick()
    fun onPinnedMsgClick()
    fun onInviteLinkClick()
    fun onOwnerClick()
    fun onClearHistoryClick()
    fun onReturnClick()
    fun onLeaveClick()
    fun onNotificationsChanged(enabled: Boolean)
    fun onOpenCasperChatClick(casperChatId: String?)
    fun onCreateCasperChatClick()
    fun onInviteMembersClick()
    fun onMemberClick(member: DialogMember)
    fun onKickClick(member: DialogMember)
}

/**
 * Inflates layout into parent without attaching it, because the RecyclerView attaches holder views
 * itself. By default bind does nothing.
 */
abstract class VhBase<T : ListItems>(layout: Int, parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false)) {
    val context: Context get() = itemView.context

    open fun bind(item: T) {}
}

class ChatSettingsAdapter(private val callback: AdapterCallback) : RecyclerView.Adapter<VhBase<ListItems>>() {
    var items: List<ListItems> = emptyList()
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun getItemCount() = items.size

    /**
     * This when covers every case of the sealed class. The invite row is a single object, so it is
     * matched by equality rather than by type. For example, header, invite row and two members
     * give types 0, 1, 2, 2.
     */
    override fun getItemViewType(position: Int) = when (items[position]) {
        is ListItems.HeaderItem -> 0
        ListItems.MembersInviteItem -> 1
        is ListItems.MemberItem -> 2
    }

    /**
     * The cast holds because a holder only ever receives items of the type that chose it. Any type
     * other than 0 or 1 gets a member holder.
     */
    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = when (viewType) {
        0 -> VhHeader(callback, parent)
        1 -> VhMembersInvite(callback, parent)
        else -> VhMembersItem(callback, parent)
    } as VhBase<ListItems>

    override fun onBindViewHolder(holder: VhBase<ListItems>, position: Int) = holder.bind(items[position])
}
