package com.vk.music.bottomsheets.action

import androidx.annotation.IdRes
import androidx.annotation.StringRes

/** An action of a menu sheet: its id and title. */
class MusicAction(@IdRes private val id: Int, @StringRes val title: Int) {

    fun id() = id

    /** Told of the sheet's taps: on the item itself, or on one of its actions (true: it was carried out). */
    interface Callback<T> {
        fun onItemClick(item: T)
        fun onAction(action: MusicAction, item: T): Boolean
    }
}
