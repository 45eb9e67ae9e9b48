package com.vk.im.ui.components.viewcontrollers.msg_list.adapter.msgparts

import android.view.View
import com.vk.core.view.UploadProgressView
import com.vk.extensions.setVisible
import com.vk.im.engine.models.attaches.Attach

/** The upload progress of a part's attachment in [view]; a click on it goes to [onClick]. */
class UploadVc(val view: UploadProgressView, onClick: View.OnClickListener) {
    private var localId = 0

    init {
        view.setOnClickListener(onClick)
    }

    /** Shows the upload of [attach]: [progress] of [max]; none when it is not uploading (max 0) or done. */
    fun bind(attach: Attach, progress: Int, max: Int) {
        localId = attach.localId
        view.isActivated = false
        setProgress(progress, max)
    }

    fun updateProgress(localId: Int, progress: Int, max: Int) {
        if (localId == this.localId) setProgress(progress, max)
    }

    fun setProgress(progress: Int) = setProgress(progress, view.max)

    private fun setProgress(progress: Int, max: Int) {
        view.max = max
        view.progress = progress
        view.setVisible(max > 0 && progress < max || view.isActivated)
    }

    /** The upload failed: the view shows the error until the next bind. */
    fun setError(localId: Int) {
        if (localId != this.localId) return
        view.isActivated = true
        view.setVisible(true)
    }

    /** The upload is done. */
    fun setState(localId: Int) {
        if (localId == this.localId) view.setVisible(false)
    }
}
