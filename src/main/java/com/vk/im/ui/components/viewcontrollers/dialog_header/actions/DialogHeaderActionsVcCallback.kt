package com.vk.im.ui.components.viewcontrollers.dialog_header.actions

/** What the actions header reports: its close, the chosen actions, confirmations and cancelled progress. */
interface DialogHeaderActionsVcCallback {
    fun onClose()

    fun onReply()

    fun onForward()

    fun onCopy()

    fun onDeleteConfirmed(forAll: Boolean)

    fun onMarkAsSpamConfirmed()

    fun onDeleteProgressCancel()

    fun onMarkAsSpamProgressCancel()
}
