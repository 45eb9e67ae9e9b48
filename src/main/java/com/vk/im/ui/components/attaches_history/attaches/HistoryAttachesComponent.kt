/*
 * A tab of a dialog's attachment history that pages attachments of one media type from the engine
 * into a model the view controller listens to. loadMore asks for count items starting at the
 * model's current size, so the size is the paging offset, and only one request runs at a time. A
 * page shorter than requested ends paging for good. Releasing the view cancels any load in flight
 * and detaches the model's listener.
 */
package com.vk.im.ui.components.attaches_history.attaches

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import com.vk.core.concurrent.VkExecutors
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.attaches.AttachesHistoryGetCmd
import com.vk.im.engine.models.attaches.Attach
import com.vk.im.engine.models.attaches.MediaType
import com.vk.im.ui.base.Component
import com.vk.im.ui.bridges.ImBridge
import com.vk.im.ui.components.attaches_history.attaches.vc.HistoryAttachesVC
import com.vk.im.ui.components.common.showErrorToast
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable

/** The attachments a tab lists; [setListener] hears each change. */
interface HistoryAttachesModel {
    fun size(): Int

    fun add(attaches: List<Attach>)

    fun setListener(listener: (() -> Unit)?)
}

/** A tab of the attachment history of the dialog [dialogId]: the attachments of [type], loaded page by page. */
abstract class HistoryAttachesComponent(protected val engine: ImEngine, bridges: ImBridge, context: Context, private val type: MediaType,
    width: Int) : Component() {
    var dialogId = 0
    private var loading: Disposable? = null
    private var hasMore = true

    val attachesModel: HistoryAttachesModel get() = getModel()

    protected abstract fun getModel(): HistoryAttachesModel

    protected abstract fun createViewController(): HistoryAttachesVC

    fun loadMore(count: Int) {
        // Skips while a request is active (loading set and not disposed) or after a short page has
        // ended paging.
        if (!hasMore || loading?.isDisposed == false) return
        // For example, with 40 held and count 20, it asks from offset 40; 20 back keeps hasMore
        // true, 7 back sets it false.
        loading = engine.submitSingle(AttachesHistoryGetCmd(dialogId, type, getModel().size(), count))
            .subscribeOn(VkExecutors.networkScheduler()).observeOn(AndroidSchedulers.mainThread())
            .doFinally { loading = null }
            .subscribe({ hasMore = it.size == count; getModel().add(it) }, { it.showErrorToast() })
    }

    /**
     * Final, so every subclass's view comes through onCreateContentView, which by default returns
     * the controller's view.
     */
    final override fun onCreateView(inflater: LayoutInflater, root: ViewGroup, vs: ViewStub, savedState: Bundle?): View =
        onCreateContentView(inflater, root, vs, savedState)

    protected open fun onCreateContentView(inflater: LayoutInflater, parent: ViewGroup?, contentStub: ViewStub?, contentSavedState: Bundle?): View =
        createViewController().view

    final override fun onDestroyView() = onRelease()

    protected open fun onRelease() {
        loading?.dispose()
        getModel().setListener(null)
    }
}
