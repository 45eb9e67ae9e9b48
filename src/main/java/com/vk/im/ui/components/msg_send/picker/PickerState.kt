package com.vk.im.ui.components.msg_send.picker

import android.view.View
import android.view.ViewGroup
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.MsgSendSource

/** A page of the picker: its view, the attachments picked on it, and its answers to the sheet's events. */
abstract class PickerState {
    private var active = false

    /** Makes the page's view for [container] (not added to it); the page is active until [release]. */
    fun createView(container: ViewGroup): View = onCreateView(container).also { active = true }

    protected abstract fun onCreateView(container: ViewGroup): View

    fun isActive(): Boolean = active

    open fun release() {
        active = false
    }

    abstract fun getSelectedAttaches(): List<Attach>

    open fun isCaptionEnabled(): Boolean = true

    open fun getTrackCode(): String? = null

    open fun getSource(): MsgSendSource = MsgSendSource.Default

    open fun onPause() {}

    open fun onResume() {}

    open fun onSlideOffsetChanged(offset: Float) {}

    /** True when the page used the back press. */
    open fun onBackPressed(): Boolean = false

    open fun onClose() {}

    open fun onCaptionChanged(text: CharSequence) {}

    open fun adjustHeight(height: Int): Int = height

    companion object {
        /** The page before any is shown: it picks nothing. */
        fun empty(): PickerState = object : PickerState() {
            override fun onCreateView(container: ViewGroup): View = View(container.context)

            override fun getSelectedAttaches(): List<Attach> = emptyList()
        }
    }
}
