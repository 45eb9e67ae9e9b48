package com.vk.newsfeed

import com.vk.core.dialogs.actionspopup.ActionsPopup

/** Hears the action chosen in an entry's options popup. */
interface NewsEntryActionListener {
    fun onActionSelected(popupController: ActionsPopup?, action: Int)
}
