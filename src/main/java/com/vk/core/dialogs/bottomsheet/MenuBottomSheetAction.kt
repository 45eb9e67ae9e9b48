package com.vk.core.dialogs.bottomsheet

import androidx.annotation.StringRes

/** An item of a menu sheet: its action id, its title and its place in the menu. */
class MenuBottomSheetAction(private val id: Int, @StringRes val title: Int, val position: Int) {

    fun getId(): Int = id
}
