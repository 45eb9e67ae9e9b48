/*
 * Inflates a toolbar of bulk actions for selected messages from a view stub, shows only the menu
 * items whose actions are passed in, and forwards taps to a callback. setData stores the selection
 * state, then refreshes item visibility, the title count and the theme colours; init calls it once
 * with empty defaults, so every mapped item starts hidden. Delete and spam taps open confirm
 * popups through a lazily built PopupVc, and their confirmations reach the callback. The owner
 * then drives those popups through the progress, hide and release methods.
 */
package com.vk.im.ui.components.viewcontrollers.dialog_header.actions

import android.content.Context
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.appcompat.widget.Toolbar
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.R
import com.vk.im.ui.components.common.MsgAction
import com.vk.im.ui.components.common.NotifyId
import com.vk.im.ui.components.common.showErrorToast
import com.vk.im.ui.components.common.showToast
import com.vk.im.ui.components.viewcontrollers.popup.PopupVc
import com.vk.im.ui.reporters.MsgActionReporter
import com.vk.im.ui.themes.DialogThemeBinder

class DialogHeaderActionsVc(
    root: ViewGroup,
    stub: ViewStub?,
    private val themeBinder: DialogThemeBinder
) {

    private val context: Context = root.context
    val view: View
    private val toolbarView: Toolbar
    /**
     * Lazy, so the popup controller is built only on first use.
     */
    private val popupDialogsVc by lazy { PopupVc(context) }

    private var msgCount: Int = 0
    private var actions: List<MsgAction> = listOf()
    private var canDeleteForAll: Boolean = false
    private var canDeleteForOthers: Boolean = false
    private var callback: DialogHeaderActionsVcCallback? = null

    init {
        // A null stub throws NullPointerException here, before view or toolbarView is assigned.
        stub!!.setLayoutResource(R.layout.vkim_dialog_header_actions)
        view = stub.inflate()
        toolbarView = view.findViewById(R.id.toolbar)

        toolbarView.setNavigationOnClickListener {
            callback?.onClose()
        }

        toolbarView.inflateMenu(R.menu.vkim_dialog_header_actions)
        // Each tap is reported first, but only when its id maps to a MsgAction, and is then
        // dispatched; delete and spam open a confirm popup instead of calling back at once.
        toolbarView.setOnMenuItemClickListener { item ->
            actionMenuIds.findKeyFor(item.itemId)?.let {
                MsgActionReporter.reportAction(it, false)
            }

            when (item.itemId) {
                R.id.action_reply -> callback?.onReply()
                R.id.action_forward -> callback?.onForward()
                R.id.action_copy -> callback?.onCopy()
                R.id.action_delete -> showDeleteDialog()
                R.id.action_spam -> showSpamDialog()
            }

            // Returning true marks every tap as handled, including ids that match no branch.
            return@setOnMenuItemClickListener true
        }

        setData()
    }

    // Returns the first key whose value equals the given one, or null if there is none.
    private fun <K, V> Map<K, V>.findKeyFor(value: V): K? {
        // With duplicate values, the first key in iteration order wins; mapOf keeps insertion
        // order.
        return filterValues { it == value }.keys.firstOrNull()
    }

    private fun setToolbarTitle(count: Int) {
        // The title is just the count: three selected messages give "3", and none gives "0".
        toolbarView.title = "$count"
    }

    fun setCallback(callback: DialogHeaderActionsVcCallback?) {
        this.callback = callback
    }

    fun getCallback(): DialogHeaderActionsVcCallback? {
        return callback
    }

    fun setData(
        messages: List<Msg> = listOf(),
        actions: List<MsgAction> = listOf(),
        canDeleteForAll: Boolean = false,
        canDeleteForOthers: Boolean = false
    ) {
        this.msgCount = messages.size
        this.actions = actions
        this.canDeleteForAll = canDeleteForAll
        this.canDeleteForOthers = canDeleteForOthers
        // All fields are stored before the UI refresh, so later delete and spam dialogs use this
        // same snapshot.
        updateMenuItems(this.actions)
        setToolbarTitle(msgCount)
        applyTheme()
    }

    private fun updateMenuItems(menuActions: List<MsgAction>) {
        actionMenuIds.forEach { pair ->
            val menuItem = toolbarView.menu.findItem(pair.value)
            menuItem?.let {
                // For example, actions [REPLY, COPY] show two items and hide delete, forward and
                // spam; ids missing from the inflated menu are skipped.
                it.isVisible = menuActions.contains(pair.key)
                it.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
    }

    private fun applyTheme() {
        themeBinder.bindTitleColor(toolbarView, R.attr.header_text)
        themeBinder.bindMenuItemsTint(toolbarView, R.attr.header_tint)
        themeBinder.bindNavigationIcon(toolbarView, R.attr.im_ic_cancel, R.attr.header_tint)
    }

    private fun showDeleteDialog() {
        // Passes the stored count and delete flags; the choice made in the popup goes to
        // onDeleteConfirmed unchanged.
        popupDialogsVc.msg()
            .showDeleteSubmit(
                msgCount,
                canDeleteForAll,
                canDeleteForOthers,
                { callback?.onDeleteConfirmed(it) }
            )
    }

    private fun showSpamDialog() {
        popupDialogsVc.msg().showMarkAsSpamSubmit(msgCount) { callback?.onMarkAsSpamConfirmed() }
    }

    /**
     * The owner calls this while a deletion runs; cancelling reaches onDeleteProgressCancel.
     */
    fun showDeleteProgress() {
        popupDialogsVc.msg().showDeleteProgress { callback?.onDeleteProgressCancel() }
    }

    fun showSpamProgress() {
        popupDialogsVc.msg().showMarkAsSpamProgress { callback?.onMarkAsSpamProgressCancel() }
    }

    fun hideDialogs() {
        popupDialogsVc.msg().hideDialogs()
    }

    fun hideProgressDialogs() {
        popupDialogsVc.msg().hideProgressDialogs()
    }

    fun release() {
        // Because popupDialogsVc is lazy, this creates the controller if no popup was ever shown.
        popupDialogsVc.updateAll()
    }

    fun showNotification(id: NotifyId) {
        // Toasts go through NotifyId and Throwable extensions and leave the toolbar untouched.
        id.showToast()
    }

    fun showError(throwable: Throwable) {
        throwable.showErrorToast()
    }

    /**
     * Shared by all instances; a menu id absent from this map is neither reported on tap nor
     * toggled by updateMenuItems.
     */
    companion object {
        // Menu item id of each message action shown in the toolbar.
        private val actionMenuIds = mapOf(
            MsgAction.REPLY to R.id.action_reply,
            MsgAction.DELETE to R.id.action_delete,
            MsgAction.FORWARD to R.id.action_forward,
            MsgAction.COPY to R.id.action_copy,
            MsgAction.SPAM to R.id.action_spam
        )
    }
}
