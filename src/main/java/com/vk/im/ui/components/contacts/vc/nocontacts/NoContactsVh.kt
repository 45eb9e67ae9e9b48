/*
 * Binds the empty-contacts placeholder, choosing the label text, the progress view and the button
 * text from the item's ContactSyncState. bind stores the item in model, and the button's click
 * handler reads that same model to pick a callback, so bind must run before any tap. SYNCING,
 * FAILED and SYNCED each get their own branch, and every other state falls to the permission
 * prompt.
 */
package com.vk.im.ui.components.contacts.vc.nocontacts

import android.view.View
import android.widget.TextView
import com.vk.extensions.onClick
import com.vk.extensions.setGone
import com.vk.extensions.setInvisible
import com.vk.extensions.setVisible
import com.vk.im.engine.models.contacts.ContactSyncState
import com.vk.im.ui.R
import com.vk.im.ui.views.adapter_delegate.ListItemViewHolder

class NoContactsVh(view: View, private val callback: NoContactsCallback)
    : ListItemViewHolder<NoContactsItem>(view) {

    private val progressView: View = itemView.findViewById(R.id.vkim_progress)
    private val labelView: TextView = itemView.findViewById(R.id.vkim_contacts_no_permission_label)
    private val buttonView: TextView = itemView.findViewById(R.id.vkim_content)

    /**
     * Set only by bind and read by the click handler; reading a lateinit property before it is
     * assigned throws, so a tap needs a prior bind.
     */
    private lateinit var model: NoContactsItem

    init {
        buttonView.onClick {
            // Follows the branches of bind: FAILED and any unmatched state ask for permission
            // again, SYNCED leads to adding a contact, and SYNCING ignores the tap.
            when(model.state) {
                ContactSyncState.SYNCING -> {
                    // nothing to do while syncing
                }
                ContactSyncState.FAILED -> {
                    callback.requestPermission()
                }
                ContactSyncState.SYNCED -> {
                    callback.addContact()
                }
                else -> {
                    callback.requestPermission()
                }
            }
        }
    }

    override fun bind(item: NoContactsItem) {
        this.model = item

        // Each branch sets the label, progress and button together, because a reused holder
        // otherwise keeps whatever the previous item left showing.
        when(item.state) {
            ContactSyncState.SYNCING -> {
                labelView.setText(R.string.vkim_contacts_syncing)
                progressView.setVisible()
                buttonView.setInvisible()
            }
            ContactSyncState.FAILED -> {
                labelView.setText(R.string.vkim_contact_request_permission_label_failed)
                progressView.setGone()

                buttonView.setText(R.string.vkim_contacts_sync_failed)
                buttonView.setVisible()
            }
            ContactSyncState.SYNCED -> {
                labelView.setText(R.string.vkim_contacts_no_contacts_at_all)
                progressView.setGone()

                buttonView.setText(R.string.vkim_contacts_add_contact)
                buttonView.setVisible()
            }
            else -> {
                labelView.setText(R.string.vkim_contacts_no_permission_label)
                progressView.setGone()

                buttonView.setText(R.string.vkim_contacts_allow_contacts_permission)
                buttonView.setVisible()
            }
        }
    }

}
