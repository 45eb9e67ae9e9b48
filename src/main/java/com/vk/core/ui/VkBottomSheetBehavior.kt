package com.vk.core.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.google.android.material.bottomsheet.BottomSheetBehavior

/** The app's bottom sheets' behaviour (set in layouts): material's, with a callback that hears of the state changes. */
class VkBottomSheetBehavior<V : View>(context: Context, attrs: AttributeSet?) : BottomSheetBehavior<V>(context, attrs) {

    interface BottomSheetCallback {
        fun onStateChanged(bottomSheet: View, newState: Int)
    }

    fun setBottomSheetCallback(callback: BottomSheetCallback) {
        @Suppress("DEPRECATION")
        setBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
            override fun onStateChanged(bottomSheet: View, newState: Int) = callback.onStateChanged(bottomSheet, newState)

            override fun onSlide(bottomSheet: View, slideOffset: Float) {}
        })
    }
}
