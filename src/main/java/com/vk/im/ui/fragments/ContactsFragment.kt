/*
 * Lists contacts in two modes chosen by the dialog id argument. With 0, a tap opens that contact's
 * dialog; with any other id, taps pick contacts and the toolbar item invites them to that chat.
 * sync sets state from the READ_CONTACTS permission, binds, then fetches contacts with
 * ContactsGetCmd. bind builds the list from state, contacts and the dismissed flag. Picked users
 * live in the SelectionPreviewAdapter's profiles, shared by the rows, the preview strip and
 * invite.
 */
package com.vk.im.ui.fragments

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.provider.ContactsContract
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.fragments.FragmentImpl
import com.vk.extensions.setVisible
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.contacts.ContactsGetCmd
import com.vk.im.engine.commands.dialogs.ChatChangeCmd
import com.vk.im.engine.models.Profile
import com.vk.im.engine.models.contacts.ContactSyncState
import com.vk.im.engine.models.users.User
import com.vk.im.ui.R
import com.vk.im.ui.components.common.showErrorToast
import com.vk.im.ui.components.contacts.vc.nocontacts.NoContactsCallback
import com.vk.im.ui.components.contacts.vc.nocontacts.NoContactsItem
import com.vk.im.ui.components.contacts.vc.nocontacts.NoContactsVh
import com.vk.im.ui.components.contacts.vc.requestpermission.RequestPermissionCallback
import com.vk.im.ui.components.contacts.vc.requestpermission.RequestPermissionItem
import com.vk.im.ui.components.contacts.vc.requestpermission.RequestPermissionVh
import com.vk.im.ui.components.contacts.vc.selection.SelectionPreviewCallback
import com.vk.im.ui.components.contacts.vc.selection.SelectionPreviewAdapter
import com.vk.im.ui.views.adapter_delegate.DelegationAdapter
import com.vk.im.ui.views.adapter_delegate.ListItemViewHolder
import com.vk.im.ui.views.avatars.AvatarView
import io.reactivex.disposables.CompositeDisposable

/**
 * The contacts (from the dialogs list), or those to pick and invite to the chat [ImDialogFragment.DIALOG_ID] (from
 * its settings). The phone's contacts sync once allowed: till then a row asks; a row stands for none.
 */
class ContactsFragment : FragmentImpl(), NoContactsCallback, RequestPermissionCallback, SelectionPreviewCallback {
    private val engine = ImEngine.instance
    private val disposables = CompositeDisposable()
    private val adapter = DelegationAdapter(false)
    private val selected = SelectionPreviewAdapter(this)
    private var state = ContactSyncState.NO_PERMISSION
    private var contacts: List<User> = emptyList()
    /**
     * Once set, the permission row stays hidden for this fragment instance.
     */
    private var dismissed = false
    private var dialogId = 0
    private lateinit var selectedView: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Missing arguments give 0, the plain contacts mode.
        dialogId = arguments?.getInt(ImDialogFragment.DIALOG_ID) ?: 0
        val view = inflater.inflate(R.layout.vkim_contacts, container, false)
        val toolbar = view.findViewById<Toolbar>(R.id.toolbar)
        toolbar.setTitle(if (dialogId == 0) R.string.vkim_contacts else R.string.vkim_chat_invite_members)
        if (dialogId != 0) {
            toolbar.menu.add(0, R.id.vkim_invite, 0, R.string.vkim_invite).setOnMenuItemClickListener { invite(); true }
        }
        // Each item class gets its own holder: the permission row, the empty row and a row per
        // User.
        adapter.register(RequestPermissionItem::class.java) { RequestPermissionVh(inflater.inflate(R.layout.vkim_contacts_request_permission, it, false), this) }
        adapter.register(NoContactsItem::class.java) { NoContactsVh(inflater.inflate(R.layout.vkim_contacts_no_contacts, it, false), this) }
        adapter.register(User::class.java) { ContactVh(inflater.inflate(R.layout.vkim_peer_list_item, it, false)) }
        view.findViewById<RecyclerView>(R.id.list).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@ContactsFragment.adapter
        }
        selectedView = view.findViewById<RecyclerView>(R.id.selected).apply {
            layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
            adapter = selected
        }
        // Runs even without permission; ContactsGetCmd is then called with false.
        sync()
        return view
    }

    private fun allowed() = ContextCompat.checkSelfPermission(requireContext(), Manifest.permission.READ_CONTACTS) == PackageManager.PERMISSION_GRANTED

    private fun sync() {
        val allowed = allowed()
        // state follows the permission as read at this moment, and both command callbacks use that
        // same value.
        state = if (allowed) ContactSyncState.SYNCING else ContactSyncState.NO_PERMISSION
        bind()
        // On failure, only a sync with permission becomes FAILED; contacts keep their previous
        // value.
        engine.runCmd(ContactsGetCmd(allowed), disposables, {
            if (allowed) state = ContactSyncState.FAILED
            bind()
            it.showErrorToast()
        }) {
            contacts = it
            if (allowed) state = ContactSyncState.SYNCED
            bind()
        }
    }

    private fun bind() {
        // The permission row shows only above a non-empty list that is not synced and not
        // dismissed. An empty list shows a single NoContactsItem carrying the state. For example,
        // NO_PERMISSION with 3 contacts gives the request row and then 3 users, while SYNCED with
        // none gives only the empty row.
        adapter.items = listOfNotNull(RequestPermissionItem(state).takeIf { state != ContactSyncState.SYNCED && !dismissed && contacts.isNotEmpty() }) +
            contacts.ifEmpty { listOf(NoContactsItem(state)) }
        selected.notifyDataSetChanged()
        // The preview strip is hidden while nothing is picked.
        selectedView.setVisible(selected.profiles.isNotEmpty())
    }

    /**
     * If permission was already granted, this just syncs again. Otherwise the system prompt opens
     * and its answer arrives in onRequestPermissionsResult.
     */
    override fun requestPermission() = if (allowed()) sync() else requestPermissions(arrayOf(Manifest.permission.READ_CONTACTS), 1)

    /**
     * The request code and grant results are ignored, because sync rereads the permission itself.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) = sync()

    override fun addContact() = startActivity(Intent(ContactsContract.Intents.Insert.ACTION).setType(ContactsContract.RawContacts.CONTENT_TYPE))

    override fun dismiss() {
        dismissed = true
        bind()
    }

    override fun remove(profile: Profile) {
        selected.profiles.remove(profile)
        bind()
    }

    /** Invites the picked one after another, then closes. */
    private fun invite(ids: List<Int> = selected.profiles.map { (it as User).id }) {
        // Invites one id per command and recurses on the rest from the result callback, so the
        // calls go strictly in order. An error ends the chain with a toast and the screen stays
        // open. For example, [4, 7] invites 4, then 7, then finishes on the empty list.
        if (ids.isEmpty()) finish() else engine.runCmd(ChatChangeCmd(dialogId, "messages.addChatUser", "user_id" to ids[0]), disposables) { invite(ids.drop(1)) }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Cancels a pending sync or the rest of an invite chain.
        disposables.clear()
    }

    private inner class ContactVh(view: View) : ListItemViewHolder<User>(view) {
        override fun bind(item: User) {
            itemView.findViewById<AvatarView>(R.id.avatar).bindProfile(item)
            itemView.findViewById<TextView>(R.id.text).text = item.name
            itemView.findViewById<View>(R.id.casper_icon).visibility = View.GONE
            itemView.setOnClickListener {
                when {
                    // A picked user is added only once; tapping it again does nothing.
                    dialogId == 0 -> context.openDialog(item.id)
                    item !in selected.profiles -> {
                        selected.profiles += item
                        // This is the fragment's own bind, which refreshes the list and the
                        // preview strip.
                        bind()
                    }
                }
            }
        }
    }
}
