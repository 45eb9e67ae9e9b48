package com.vk.im.ui.components.viewcontrollers.popup.create_msg

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.vk.im.ui.R

/** What the create-message popup offers: a chat, or a casper chat (which keeps no history). */
enum class Item(@StringRes val title: Int, @DrawableRes val icon: Int, val isCasper: Boolean) {
    CHAT(R.string.vkim_create_chat, R.drawable.ic_message_outline_28, false),
    CASPER_CHAT(R.string.vkim_create_casper_chat, R.drawable.ic_ghost_18, true)
}
