/*
 * Binds the contact-sync permission banner: the label, a progress view and one action button
 * follow the item's ContactSyncState, and a close button calls dismiss. bind keeps the item in
 * model so the click handler can check the current state, which makes a prior bind a precondition
 * for handling taps. SYNCED and any other state besides SYNCING and FAILED show the same
 * permission request as the initial case.
 */
package com.vk.im.ui.components.contacts.vc.requestpermission

import android.view.View
import android.widget.TextView
import com.vk.extensions.onClick
import com.vk.extensions.setGone
import com.vk.extensions.setInvisible
import com.vk.extensions.setVisible
import com.vk.im.engine.models.contacts.ContactSyncState
import com.vk.im.ui.R
import com.vk.im.ui.views.adapter_delegate.ListItemViewHolder

class RequestPermissionVh(view: View, private val callback: RequestPermissionCallback)
    : ListItemViewHolder<RequestPermissionItem>(view) {

    private val progressView: View = itemView.findViewById(R.id.vkim_progress)
    private val labelView: TextView = itemView.findViewById(R.id.vkim_contacts_sync_label)
    private val buttonView: TextView = itemView.findViewById(R.id.vkim_content)
    private val closeButton: View = itemView.findViewById(R.id.vkim_close_btn)

    private lateinit var model: RequestPermissionItem

    init {
        buttonView.onClick {
            // A tap during SYNCING is dropped even though the button is hidden then; in every
            // other state, FAILED included, the handler asks for permission again.
            if(model.state == ContactSyncState.SYNCING) return@onClick
            callback.requestPermission()
        }

        closeButton.onClick {
            callback.dismiss()
        }
    }

    override fun bind(item: RequestPermissionItem) {
        this.model = item

        when {
            item.state == ContactSyncState.SYNCING -> {
                labelView.setText(R.string.vkim_contact_request_permission_syncing)
                progressView.setVisible()
                buttonView.setInvisible()
            }
            item.state == ContactSyncState.FAILED -> {
                labelView.setText(R.string.vkim_contact_request_permission_label_failed)
                progressView.setGone()
                buttonView.setVisible()
                buttonView.setText(R.string.vkim_contacts_sync_failed)
            }
            else -> {
                labelView.setText(R.string.vkim_contact_request_permission_label)
                progressView.setGone()
                buttonView.setVisible()
                buttonView.setText(R.string.vkim_contacts_allow_contacts_permission)
            }
        }
    }

}
