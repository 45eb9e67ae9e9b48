/*
 * Tracks one dialog and passes its business-notify info to a view controller and a visibility
 * callback. A new value from onValueChanged or onDialogExt resets earlier subscriptions, listens
 * to engine events and loads the dialog from cache; loaded values and matching onDialogsUpdated
 * maps land in state and go through updateViews. All subscriptions share one CompositeDisposable,
 * so a reset stops pending work for the old dialog. The controller exists only between
 * onCreateView and onDestroyView and is rebound from state when created or reset.
 */
package com.vk.im.ui.components.dialog_business_notify

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import androidx.annotation.UiThread
import com.vk.core.concurrent.VkExecutors
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogBusinessNotifyInfoVisibilityChangeCmd
import com.vk.im.engine.commands.dialogs.DialogsGetByIdArgs
import com.vk.im.engine.commands.dialogs.DialogsGetByIdCmd
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogExt
import com.vk.im.ui.components.dialog_business_notify.vc.DialogBusinessNotifyVc
import com.vk.im.ui.components.dialog_business_notify.vc.DialogBusinessNotifyVcCallback
import com.vk.im.ui.bridges.ImUiBridge
import com.vk.im.ui.base.Component
import io.reactivex.Single
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo
import io.reactivex.rxkotlin.subscribeBy
import io.reactivex.android.schedulers.AndroidSchedulers

/**
 * [Component] to handle changes of dialog business notify state.
 *
 * Works with [DialogBusinessNotifyInfoVisibilityChangeCmd]
 */
@UiThread
class DialogBusinessNotifyComponent(
        private val context: Context,
        private val engine: ImEngine,
        private val bridge: ImUiBridge
) : Component() {
    companion object {
        private val TAG = DialogBusinessNotifyComponent::class.java.simpleName!!
    }

    private var vc: DialogBusinessNotifyVc? = null
    /**
     * Holds isActive and the current dialog value; isActive is true only from handleValue until
     * the next resetState.
     */
    private val state = DialogBusinessNotifyComponentState()
    /**
     * Cleared on each reset and disposed only in onDestroy; after that, RxJava disposes any newly
     * added subscription at once.
     */
    private val disposables = CompositeDisposable()

    private var callback: DialogBusinessNotifyComponentCallback? = null

    fun setCallback(callback: DialogBusinessNotifyComponentCallback?) {
        this.callback = callback
    }

    override fun onCreateView(inflater: LayoutInflater, root: ViewGroup, vs: ViewStub, savedState: Bundle?): View? {
        // The new controller is bound from current state before its view is returned, so a dialog
        // that arrived earlier shows at once.
        createVc(inflater, root).also {
            vc = it
            return it.view
        }
    }

    override fun onDestroy() {
        resetState()
        disposables.dispose()
    }

    override fun onDestroyView() {
        vc?.let { unbindVc(it) }
        vc = null
    }

    fun onDialogExt(ext: DialogExt?) {
        onValueChanged(ext?.dialogValue)
    }

    /**
     * Resetting first drops the old dialog and subscriptions; a null value leaves the component
     * inactive with an empty controller.
     */
    fun onValueChanged(value: EntityValue<Dialog>?) {
        if (state.isActive) {
            resetState()
        }
        if (value != null) {
            handleValue(value)
        }
    }

    fun onDialogsUpdated(dialogs: EntityIntMap<Dialog>) {
        val dialogId = state.dialog?.value?.id
        // Maps without the tracked dialog's id are ignored.
        if (dialogId == null || dialogs.isMissing(dialogId)) return

        state.dialog = dialogs.getValue(dialogId)
        updateViews()
    }

    fun hasBusinessNotify(): Boolean {
        return state.dialog?.value?.isBusinessNotifyInfoVisible ?: false
    }

    private fun handleValue(value: EntityValue<Dialog>) {
        state.isActive = true
        state.dialog = value
        engine.observeEvents()
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(EventConsumer(this))
                .addTo(disposables)

        updateAll(Source.CACHE)
        vc?.let { bindVc(it) }
    }

    private fun resetState() {
        disposables.clear()
        state.dialog = null
        state.isActive = false
        vc?.let { bindVc(it) }
    }

    private fun createVc(inflater: LayoutInflater, root: ViewGroup): DialogBusinessNotifyVc {
        return DialogBusinessNotifyVc(inflater, root).apply {
            setCallback(VcCallbackImpl())
            bindVc(this)
        }
    }

    private fun unbindVc(vc: DialogBusinessNotifyVc) {
        vc.setCallback(null)
        vc.destroy()
    }

    private fun bindVc(vc: DialogBusinessNotifyVc) {
        updateVcDialog(vc, state.dialog?.value)
    }

    private fun isBusinessNotifyEnabled(): Boolean {
        return bridge.businessNotify().isEnabled()
    }

    private fun updateViews() {
        // Nothing is shown or reported while no dialog is tracked.
        if (!state.isActive) return

        val value = state.dialog
        if (value == null) {
            vc?.let { updateVcDialog(it, null) }
            callback?.onVisibilityChanged(false)
            return
        }

        // An expired value is still shown now while a network reload starts; its result comes back
        // here through updateAll.
        if (value.isExpired) {
            updateAll(Source.ACTUAL)
        }

        vc?.let { updateVcDialog(it, value.value) }
        callback?.onVisibilityChanged(value.value?.isBusinessNotifyInfoVisible ?: false)
    }

    private fun updateVcDialog(vc: DialogBusinessNotifyVc, dialog: Dialog?) {
        val hasBusinessChatCategory = isBusinessNotifyEnabled()
        // If the bridge reports business notify disabled, the controller gets null whatever the
        // dialog.
        vc.bind(dialog.takeIf { hasBusinessChatCategory })
    }

    fun updateAll(source: Source) {
        val dialogId = state.dialog?.value?.id ?: return
        // CACHE reads use the cache scheduler and any other source the network scheduler; results
        // are handled on the main thread.
        val scheduler = if (source == Source.CACHE) VkExecutors.cacheScheduler() else VkExecutors.networkScheduler()
        // On failure the controller is cleared and shown the error while state keeps its old
        // value; on success the loaded value replaces state and goes through updateViews.
        loadDialog(dialogId, source)
                .subscribeOn(scheduler)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeBy(
                        onError = { error ->
                            vc?.let { updateVcDialog(it, null) }
                            vc?.showError(error)
                        },
                        onSuccess = {
                            state.dialog = it
                            updateViews()
                        }
                )
                .addTo(disposables)
    }

    private fun openBusinessNotifyInfo() {
        val dialog = state.dialog?.value ?: return
        val info = dialog.businessNotifyInfo ?: return
        // Needs both a tracked dialog and its businessNotifyInfo; returns silently if either is
        // missing.
        bridge.businessNotify().openInfo(context, info, "conversation_bar")
    }

    private fun hideBusinessNotifyInfo() {
        val dialogId = state.dialog?.value?.id ?: return
        // Asks the engine to set the tracked dialog's business-notify info visibility to false.
        engine.submit(DialogBusinessNotifyInfoVisibilityChangeCmd(dialogId, false, TAG))
    }

    private fun loadDialog(dialogId: Int, source: Source): Single<EntityValue<Dialog>> {
        // Loads by id from the given source, then DialogIdMapper picks that id's entry out of the
        // returned map.
        return engine.submitSingle(DialogsGetByIdCmd(
                DialogsGetByIdArgs(
                        dialogId,
                        source,
                        true,
                        TAG
                ))
        ).map(DialogIdMapper(dialogId))
    }

    private inner class VcCallbackImpl : DialogBusinessNotifyVcCallback {
        override fun onHide() {
            hideBusinessNotifyInfo()
        }

        override fun onOpen() {
            openBusinessNotifyInfo()
        }
    }
}
