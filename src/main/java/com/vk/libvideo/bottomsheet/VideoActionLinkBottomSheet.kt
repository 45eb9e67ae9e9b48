/*
 * Shows a bottom sheet of action-link options for one video: open for everyone, plus stats and
 * remove when the video can be edited. show builds the adapter, reports show and dismiss events to
 * the callback under one tag, and stores the shown sheet. An item click runs onActionSelected and
 * then closes the sheet after the platform's short animation time. Remove asks for confirmation in
 * an alert dialog, and stats is handed to ModalDialogsController.showLinkStats.
 */
package com.vk.libvideo.bottomsheet

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import com.vk.bridges.ActionLinksBridge
import com.vk.bridges.AuthBridge
import com.vk.core.dialogs.adapter.ModalAdapter
import com.vk.core.dialogs.alert.VkAlertDialog
import com.vk.core.dialogs.bottomsheet.MenuBottomSheetAction
import com.vk.core.dialogs.bottomsheet.ModalBottomSheet
import com.vk.core.dialogs.bottomsheet.ModalDialogInterface
import com.vk.dto.common.VideoFile
import com.vk.libvideo.R
import com.vk.navigation.ModalDialogCallback

class VideoActionLinkBottomSheet(
        private val video: VideoFile,
        bridge: AuthBridge,
        private val callback: ModalDialogCallback,
        private val dialogs: ModalDialogsController
) {

    /**
     * Set in show and cleared on dismiss or by the delayed close; the delayed close and the stats
     * action use it to close the sheet.
     */
    private var sheet: ModalBottomSheet? = null

    /**
     * owner is the instance whose sheet field the click handler closes and clears.
     */
    private fun buildAdapter(context: Context, owner: VideoActionLinkBottomSheet): ModalAdapter<MenuBottomSheetAction> {
        val builder = ModalAdapter.Builder<MenuBottomSheetAction>()
        builder.setLayout(R.layout.actions_popup_item, LayoutInflater.from(context))
        builder.setBinder(ActionItemPresenter())
        builder.setOnItemClickListener(object : ModalAdapter.OnItemClickListener<MenuBottomSheetAction> {
            override fun onItemClick(view: View, action: MenuBottomSheetAction, i: Int) {
                owner.onActionSelected(context, action)
                // Runs after the action, so a dialog or screen opened by the action starts before
                // this sheet closes.
                dismissDelayed(view)
            }

            private fun dismissDelayed(view: View) {
                // Closing waits config_shortAnimTime milliseconds so the click feedback can play;
                // if sheet is already null by then, nothing is dismissed.
                view.postDelayed({
                    owner.sheet?.dismiss()
                    owner.sheet = null
                }, context.resources.getInteger(android.R.integer.config_shortAnimTime).toLong())
            }
        })
        return builder.build()
    }

    private fun onActionSelected(context: Context, action: MenuBottomSheetAction) {
        val actionId = action.getId()
        // Open does nothing when the video has no action link; otherwise the click is tracked
        // before the link opens.
        if (actionId == R.id.video_action_link_open) {
            val actionLink = video.actionLink
            if (actionLink != null) {
                ActionLinksBridge.get().trackClick(video.videoId, video.ownerId)
                ActionLinksBridge.get().open(context, actionLink.getLink())
            }
        } else if (actionId == R.id.video_action_link_remove) {
            confirmRemove(context, video)
        } else if (actionId == R.id.video_action_link_stat) {
            // Stats closes this sheet at once, then opens the stats sheet through the controller.
            sheet?.dismiss()
            dialogs.showLinkStats(context)
        }
    }

    private fun confirmRemove(context: Context, file: VideoFile) {
        VkAlertDialog.Builder(context).apply {
            // Only the positive button triggers removal; the negative button has no listener and
            // just closes the dialog.
            setPositiveButton(android.R.string.yes, RemoveConfirmListener(context, file))
            setNegativeButton(android.R.string.no, null)
            setTitle(R.string.video_action_link_remove_title)
            setMessage(R.string.video_action_link_remove_message)
        }.show()
    }

    fun show(activity: Activity): ModalBottomSheet {
        // Build bottom sheet
        val adapter = buildAdapter(activity, this)
        adapter.setItems(getActions())
        val builder =
                ModalBottomSheet.Builder(activity)
        // Clearing sheet here stops the delayed close from dismissing again, and reporting the
        // dismissal keeps the controller's pending count balanced with the shown event.
        builder.setOnDismissListener(DialogInterface.OnDismissListener {
            sheet = null
            callback.onModalDismissed(VIDEO_ACTIONS_LINK_DETAILS_BOTTOM_SHEET)
        })
        builder.setOnShowListener(object : ModalDialogInterface.OnShowListener {
                            override fun onShow(sheet: ModalBottomSheet) {
                                callback.onModalShown(VIDEO_ACTIONS_LINK_DETAILS_BOTTOM_SHEET)
                            }
                        })
        builder.setAdapter(adapter, true)
        // The sheet is stored before returning so item clicks can close it.
        return builder.show(VIDEO_ACTIONS_LINK_DETAILS_BOTTOM_SHEET).also { sheet = it }
    }

    fun getActions(): List<MenuBottomSheetAction> {
        // Editors get three items ordered by position 0 to 2; others get only the open item.
        return if (video.canEdit) {
            listOf(
                Actions.openAction,
                Actions.statAction,
                Actions.removeAction
            )
        } else {
            listOf(
                Actions.openAction
            )
        }
    }

    /**
     * Shared instances; position sets each item's order in the menu.
     */
    object Actions {
        val openAction = MenuBottomSheetAction(
            R.id.video_action_link_open,
            title = R.string.video_action_link_bottom_sheet_open,
            position = 0
        )
        val statAction = MenuBottomSheetAction(
            R.id.video_action_link_stat,
            title = R.string.video_action_link_bottom_sheet_stat,
            position = 1
        )
        val removeAction = MenuBottomSheetAction(
            R.id.video_action_link_remove,
            title = R.string.video_action_link_bottom_sheet_remove,
            position = 2
        )
    }

    companion object {
        /**
         * The same tag is passed to show and to both callback events so listeners can identify
         * this sheet.
         */
        const val VIDEO_ACTIONS_LINK_DETAILS_BOTTOM_SHEET = "video_actions_link_details_bottom_sheet"
    }
}
