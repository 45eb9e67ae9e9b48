package com.vk.attachpicker.base

import androidx.appcompat.app.AppCompatActivity
import com.vk.core.fragments.BaseFragment

/** The base of the screens that pick something to attach, shown in an [com.vk.attachpicker.AttachActivity]. */
abstract class BaseAttachPickerFragment : BaseFragment() {

    companion object {
        /** The picker's action bar leads back (up) to the screen that opened it. */
        @JvmStatic
        fun setupActionBar(activity: AppCompatActivity) {
            activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }
    }
}
