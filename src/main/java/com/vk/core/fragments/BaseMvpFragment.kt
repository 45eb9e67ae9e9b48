package com.vk.core.fragments

import android.os.Handler
import android.os.Looper
import com.vk.core.ui.tracking.UiTrackingScreen

/** A screen that hands its work to a [presenter]. */
abstract class BaseMvpFragment<P> : FragmentImpl() {

    var presenter: P? = null

    private val handler = Handler(Looper.getMainLooper())

    /** Each time the screen shows, it is tracked with what [fillTrackingScreen] puts in. */
    override fun onResume() {
        super.onResume()
        UiTrackingScreen(javaClass.simpleName).also { fillTrackingScreen(it) }.track()
    }

    open fun fillTrackingScreen(screen: UiTrackingScreen) {
    }

    /** Runs [action] after [delay] ms, unless the screen is gone by then. */
    fun postDelayed(action: () -> Unit, delay: Long) {
        handler.postDelayed({ if (isAdded) action() }, delay)
    }
}
