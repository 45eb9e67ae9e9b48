package com.vk.instantjobs.components.appstate

/** Tells its listeners when the app goes to the foreground, the background or has no activity. */
interface AppStateDetector {

    fun addListener(listener: Listener)

    fun removeListener(listener: Listener)

    interface Listener {
        fun onStateChanged(state: AppState)
    }
}
