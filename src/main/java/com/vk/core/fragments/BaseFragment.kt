package com.vk.core.fragments

import android.content.Intent

/** A screen that may end with a result for the screen that opened it. */
open class BaseFragment : FragmentImpl() {

    /** Ends the screen with [resultCode] and [data] as its result. */
    fun setResult(resultCode: Int, data: Intent?) {
        activity?.setResult(resultCode, data)
        finish()
    }
}
