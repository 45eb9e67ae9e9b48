/*
 * Opens a picker in a PickerVc sheet and passes the chosen attaches to a SendHandler. showLocation
 * asks for location permissions and, once they are granted, rebuilds the sheet and installs a
 * LocationState through applyState. VcCallback forwards sheet events (slide, back, caption, close,
 * height) to the current PickerState and send clicks to sendHandler. LocationState receives the
 * handler that is set at that moment, so setSendHandler must come before showLocation. Until then
 * the default handler ignores every call. onDestroyView releases the state, the sheet, the
 * disposables and the handler together.
 */
package com.vk.im.ui.components.msg_send.picker

import android.app.Activity
import android.view.View
import androidx.annotation.StringRes
import com.vk.core.util.Provider
import com.vk.core.util.getValue
import com.vk.core.util.provider
import com.vk.im.engine.ImEngine
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.messages.MsgSendSource
import com.vk.im.ui.R
import com.vk.im.ui.base.Component
import com.vk.im.ui.bridges.ImLinksBridge
import com.vk.im.ui.components.msg_send.picker.location.LocationState
import com.vk.navigation.ActivityLauncher
import com.vk.permission.PermissionHelper
import io.reactivex.disposables.CompositeDisposable

/**
 * Start point for the pickers (like the location picker)
 */

class PickerComponent(
        private val activity: Activity,
        code: Int,
        bridge: ImLinksBridge,
        engine: ImEngine,
        launcher: ActivityLauncher,
        payload: String? = null,
        source: MsgSendSource = MsgSendSource.Default
) : Component() {
    /**
     * Every method has a default body, so an implementer overrides only what it needs. The shared
     * emptyHandler keeps all the defaults: an empty caption, no-op sends and clear.
     */
    interface SendHandler {
        fun getCaption(): CharSequence = ""
        fun sendAttaches(caption: CharSequence,
                         attaches: List<Attach>,
                         trackCode: String?,
                         source: MsgSendSource) {
        }

        fun onLongPressSendAttaches(caption: CharSequence = "",
                                    attaches: List<Attach>,
                                    trackCode: String? = null,
                                    source: MsgSendSource,
                                    view: View, onCloseCallback: (() -> Unit)? = null)
        {

        }

        fun clear() {}

        companion object {
            private val emptyHandler = object : SendHandler {}
            fun getInstance() = emptyHandler
        }
    }

    private val vcCallback = VcCallback()
    /**
     * vc is read through this provider, which showLocation resets and onDestroyView destroys.
     * onStart and onStop check isInitialized before hiding, so a sheet that was never built is not
     * touched.
     */
    private val vcProvider: Provider<PickerVc> = provider { PickerVc(activity, vcCallback) }
    private val vc: PickerVc by vcProvider
    private var state: PickerState = PickerState.empty()
    private var sendHandler = SendHandler.getInstance()
    private var disposables: CompositeDisposable = CompositeDisposable()

    /**
     * The new view is built before the old state is released. this.state is reassigned last, so
     * release() hits the previous state and never the new one. The caption flag comes from the new
     * state.
     */
    private fun applyState(state: PickerState) {
        val contentContainer = vc.getContentContainer()!!
        val v = state.createView(contentContainer)
        if (this.state.isActive()) this.state.release()
        vc.setContent(v, state.isCaptionEnabled())
        this.state = state
    }

    private fun requestPermission(permissions: Array<String>, @StringRes title: Int, onGranted: () -> Unit) {
        PermissionHelper.requestPermissions(activity, permissions, title, title, onGranted, null)
    }

    /**
     * set who will send the picked attaches
     */
    fun setSendHandler(handler: SendHandler) {
        sendHandler = handler
    }

    fun getSendHandler(): SendHandler = sendHandler


    fun showLocation(payload: String?, source: MsgSendSource) {
        // The lambda runs only once the permissions are granted. disposables is replaced because
        // onDestroyView disposed the old one, and a disposed CompositeDisposable disposes anything
        // added to it.
        requestPermission(PermissionHelper.getLocationPermissions(), R.string.vkim_permissions_location) {
            disposables = CompositeDisposable()
            vcProvider.reset()
            vc.show()
            applyState(LocationState(
                    activity,
                    sendHandler,
                    vc, payload, source))

        }
    }

    override fun onStart() {
        super.onStart()
        if (vcProvider.isInitialized()) {
            vc.hide()
        }
    }

    override fun onStop() {
        super.onStop()
        // Unlike applyState, this releases the state without checking isActive.
        state.release()
        if (vcProvider.isInitialized()) {
            vc.hide()
        }
    }

    override fun onPause() {
        state.onPause()
    }

    override fun onResume() {
        state.onResume()
    }

    private inner class VcCallback : PickerVc.Callback {
        override fun onSlideOffsetChanged(offset: Float) {
            state.onSlideOffsetChanged(offset)
        }

        override fun onBackPressed(): Boolean {
            return state.onBackPressed()
        }

        override fun isCaptionEnabled(): Boolean {
            return state.isCaptionEnabled()
        }

        override fun getCaption(): CharSequence {
            return sendHandler.getCaption()
        }

        /**
         * An empty selection closes the sheet instead of sending. Otherwise the caption comes from
         * the sheet's text, not from sendHandler.getCaption.
         */
        override fun onActionBtnLongClick(view: View) {
            val attaches = state.getSelectedAttaches()
            if (attaches.isEmpty()) {
                vc.hide()
                return
            }
            sendHandler.onLongPressSendAttaches(vc.getCaption(), attaches, state.getTrackCode(), state.getSource(), view)
        }

        override fun onActionBtnClick() {
            // The attaches are read before hiding, and the send runs in the hide callback. For
            // example, with two picked attaches, the sheet closes first and then sendAttaches
            // receives both.
            val attaches = state.getSelectedAttaches()

            if (attaches.isEmpty()) {
                vc.hide()
                return
            }

            vc.hide {
                sendHandler.sendAttaches(vc.getCaption(), attaches, state.getTrackCode(), state.getSource())
            }
        }


        override fun onClose() {
            state.onClose()
        }

        override fun onCaptionChanged(text: CharSequence) {
            state.onCaptionChanged(text)
        }

        override fun adjustHeight(height: Int): Int {
            return state.adjustHeight(height)
        }

        /**
         * Tears down in order: the state first, then the sheet, then the subscriptions, then the
         * handler's own cleanup.
         */
        override fun onDestroyView() {
            state.release()
            vcProvider.destroy()
            disposables.dispose()
            sendHandler.clear()
        }
    }

    companion object

}
