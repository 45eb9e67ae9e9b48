/*
 * Builds the dialog header inside parent and switches it between three modes. The constructor
 * inflates the header layout into parent. The info and edit components then create their views in
 * their containers, and the actions component creates its view from a stub. The three views are
 * kept in a fixed order that the show methods index into. release, and onDestroy through it,
 * destroys the three components' views and empties parent. DialogHeaderCallback lists what the
 * header reports to its screen.
 */
package com.vk.im.ui.components.dialog_header

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.models.dialogs.DialogExt
import com.vk.im.engine.models.dialogs.DialogMembersListExt
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.R
import com.vk.im.ui.components.dialog_header.actions.DialogHeaderActionsComponent
import com.vk.im.ui.components.dialog_header.edit.DialogHeaderEditComponent
import com.vk.im.ui.components.dialog_header.info.DialogHeaderInfoComponent

/** The header's view in [parent]: the views of the info, actions and edit components, one shown at a time. */
class DialogHeaderVc(
    private val info: DialogHeaderInfoComponent,
    private val actions: DialogHeaderActionsComponent,
    private val edit: DialogHeaderEditComponent,
    private val parent: View,
    savedState: Bundle?
) {
    private val views: List<View>

    init {
        val group = parent as ViewGroup
        LayoutInflater.from(parent.context).inflate(R.layout.vkim_dialog_header, group, true)
        val infoContainer = group.findViewById<ViewGroup>(R.id.header_info)
        val editContainer = group.findViewById<ViewGroup>(R.id.header_edit)
        info.createView(infoContainer)
        edit.createView(editContainer)
        // This order fixes the indexes used by showInfo (0), showActions (1) and showEdit (2).
        views = listOf(infoContainer, actions.createView(group, group.findViewById(R.id.header_actions_stub)), editContainer)
    }

    fun showInfo(animated: Boolean) = show(0, animated)

    fun showActions(animated: Boolean) = show(1, animated)

    fun showEdit(animated: Boolean) = show(2, animated)

    /**
     * Only the chosen view becomes visible; the others are GONE. With animation the chosen view
     * starts transparent and fades in. For example, showEdit(true) hides info and actions and
     * fades edit from alpha 0 to 1.
     */
    private fun show(index: Int, animated: Boolean) {
        views.forEachIndexed { i, view ->
            view.visibility = if (i == index) View.VISIBLE else View.GONE
            if (i == index && animated) {
                view.alpha = 0f
                view.animate().alpha(1f)
            }
        }
    }

    /** Stops what the info view animates. */
    fun onPause() = info.onPause()

    fun onDestroy() = release()

    /**
     * Casts parent to ViewGroup, as the constructor also does.
     */
    fun release() {
        info.destroyView()
        actions.destroyView()
        edit.destroyView()
        (parent as ViewGroup).removeAllViews()
    }
}

/** What the header tells its screen. */
interface DialogHeaderCallback {
    fun onEditModeExit()

    fun onSelectionCleared()

    /** A message to reply to was chosen. */
    fun onMsgSelected(msg: Msg)

    fun onDialogChanged(dialog: DialogExt)

    fun onMembersChanged(members: DialogMembersListExt)

    fun onMembersClicked()
}
