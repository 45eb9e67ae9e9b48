/*
 * A lazily inflated bar with Accept and Decline buttons for a message request. Each button reports
 * a MsgRequestStatus to the Listener, and Decline goes through the popup first. The buttons are
 * bound in onInflate, so nothing is shown until inflateAndShow has inflated the container.
 */
package com.vk.im.ui.components.msg_send

import android.view.View
import com.vk.core.extensions.onClick
import com.vk.extensions.show
import com.vk.extensions.visible
import com.vk.im.engine.models.MsgRequestStatus
import com.vk.im.ui.R
import com.vk.im.ui.base.vc.LazyVc
import com.vk.im.ui.components.viewcontrollers.popup.PopupVc

/**
 * controller for MsgRequest - Accept and Decline buttons
 */
class MsgRequestVc(rootView: View, val listener: Listener) : LazyVc(R.id.msg_request_container, rootView) {
    interface Listener {
        fun onStatus(status: MsgRequestStatus)
    }

    private val popup = PopupVc(rootView.context)

    private lateinit var msgRequestAccept: View
    private lateinit var msgRequestReject: View

    override fun onInflate(view: View) {
        msgRequestAccept = view.findViewById(R.id.msg_request_accept)
        msgRequestReject = view.findViewById(R.id.msg_request_reject)

        msgRequestAccept.onClick { acceptRequest() }
        msgRequestReject.onClick { handleDeclineClick() }
    }

    private fun acceptRequest() {
        listener.onStatus(MsgRequestStatus.ACCEPTED)
    }


    private fun handleDeclineClick() {
        // the request is rejected only after the user confirms it in the popup
        popup.msgRequests().confirmReject {
            listener.onStatus(MsgRequestStatus.REJECTED)
        }
    }

    /**
     * Never inflates on its own. Before inflateAndShow has run, this call leaves the bar hidden.
     */
    fun showIfInflated() {
        if (isInflated) {
            container.visible()
        }
    }

    fun inflateAndShow() {
        inflate()
        container.show()
    }


    fun hidePopup() {
        popup.updateAll()
    }
}
