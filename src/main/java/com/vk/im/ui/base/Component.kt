package com.vk.im.ui.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub

/**
 * A part of a messenger screen with its own view: [createView] builds the view (through [onCreateView]),
 * [release] destroys the view and the part; [resume] and [pause], [onStart] and [onStop], [onShow] and [onHide]
 * follow the screen.
 */
abstract class Component {
    /** Whether the view is built (and not yet released). */
    var isCreated = false
        private set

    /** Builds the view for [container] (not added to it); the stub handed on is [container]'s, unattached. */
    fun createView(container: ViewGroup, savedState: Bundle?): View {
        val view = onCreateView(LayoutInflater.from(container.context), container, ViewStub(container.context), savedState)
        isCreated = true
        return view!!
    }

    fun release() {
        if (isCreated) {
            isCreated = false
            onDestroyView()
        }
        onDestroy()
    }

    fun resume() = onResume()

    fun pause() = onPause()

    open fun onCreateView(inflater: LayoutInflater, root: ViewGroup, vs: ViewStub, savedState: Bundle?): View? = null

    open fun onDestroyView() {}

    open fun onDestroy() {}

    open fun onResume() {}

    open fun onPause() {}

    open fun onStart() {}

    open fun onStop() {}

    /** The screen shows the part (it is in the foreground). */
    open fun onShow() {}

    open fun onHide() {}
}
