/*
 * Opens the bottom sheets and dialogs for one video and keeps weak references to the latest ones
 * so dismissAll can close them. Every sheet receives callbackProxy, which forwards show and
 * dismiss events to the optional external callback. The proxy also counts open modals, so
 * hasPending can tell whether any is still showing. Choices made in sheets reach Listener, and
 * remove confirmations call onAction(R.id.remove). Methods that need the video do nothing while
 * video is null.
 */
package com.vk.libvideo.bottomsheet

import android.app.Activity
import android.content.Context
import android.util.SparseArray
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import androidx.core.util.Pair
import androidx.fragment.app.FragmentActivity
import com.vk.bridges.AuthBridge
import com.vk.bridges.VideoBridge
import com.vk.core.util.Dismissable
import com.vk.dto.common.VideoFile
import com.vk.libvideo.R
import com.vk.navigation.ModalDialogCallback
import java.lang.ref.WeakReference

class ModalDialogsController {

    private var video: VideoFile? = null
    private var callback: ModalDialogCallback? = null
    private var referrer: String? = null
    /**
     * Holds only the most recent sheet: each show method overwrites it, so dismissAll closes only
     * the latest sheet.
     */
    private var dismissableRef = WeakReference<Dismissable>(null)
    /**
     * The remove dialog is tracked apart from sheets, so a sheet and this dialog can both be
     * dismissed.
     */
    private var dialogRef = WeakReference<AlertDialog>(null)
    /**
     * One proxy is shared by all sheets, so the pending count covers every modal opened here.
     */
    private val callbackProxy = PendingCallback()
    private val listener: Listener

    interface Listener {
        fun onAction(action: Int)
    }

    constructor(
        video: VideoFile?,
        referrer: String?,
        listener: Listener,
        callback: ModalDialogCallback?
    ) {
        this.referrer = referrer
        this.video = video
        this.listener = listener
        this.callback = callback
    }

    /**
     * Video, referrer and callback stay null until their setters run, so video-based menus are
     * no-ops until setVideo.
     */
    constructor(listener: Listener) {
        this.listener = listener
    }

    /**
     * Each reference is cleared after dismissal, so a second call does nothing; an already
     * collected sheet is skipped.
     */
    fun dismissAll() {
        dismissableRef.get()?.let {
            it.dismiss()
            dismissableRef.clear()
        }
        dialogRef.get()?.let {
            it.dismiss()
            dialogRef.clear()
        }
    }

    fun openVideo(activity: FragmentActivity) {
        video?.let {
            VideoBridge.get().openVideo(activity, it, referrer)
        }
    }

    /**
     * True while more shown events than dismissed events have arrived.
     */
    fun hasPending(): Boolean {
        return callbackProxy.hasPending()
    }

    fun showRemoveMenu(activity: FragmentActivity) {
        video?.let {
            dialogRef = WeakReference(
                    VideoBottomSheet.showRemoveDialog(activity, it, false, callbackProxy, {
                        listener.onAction(R.id.remove)
                    }))
        }
    }

    fun showMainDialog(activity: Activity) {
        video?.let {
            dismissableRef = WeakReference(
                    VideoBottomSheet.show(activity, it, referrer, null, 0, callbackProxy, true) {
                        listener.onAction(R.id.remove)
                    })
        }
    }

    fun setReferrer(referrer: String?) {
        this.referrer = referrer
    }

    /**
     * Takes effect for the next event because the proxy reads this field each time; the pending
     * count is not reset.
     */
    fun setCallback(callback: ModalDialogCallback?) {
        this.callback = callback
    }

    fun setVideo(video: VideoFile?) {
        this.video = video
    }

    /**
     * Needs no video, so unlike the video menus it always shows a sheet and replaces
     * dismissableRef.
     */
    fun showSettingsMenu(
        activity: FragmentActivity,
        qualityLabel: Int,
        needSubtitles: Boolean,
        subtitle: Pair<Int, Pair<String, String>>?,
        needSpeed: Boolean,
        @StringRes speedTitle: Int
    ) {
        dismissableRef = WeakReference(VideoSettingsBottomSheet.show(
                activity,
                qualityLabel,
                needSubtitles,
                subtitle,
                needSpeed,
                speedTitle,
                listener,
                callbackProxy)
        )
    }

    fun showQualityMenu(activity: FragmentActivity, selectedQuality: Int, qualities: List<Int>) {
        dismissableRef = WeakReference(
                VideoQualityBottomSheet.show(activity, selectedQuality, qualities, listener, callbackProxy))
    }

    fun showSpeedMenu(activity: FragmentActivity, speed: Float) {
        dismissableRef = WeakReference(
                VideoSpeedBottomSheet.show(activity, speed, listener, callbackProxy))
    }

    fun showSubtitlesMenu(
        activity: FragmentActivity,
        subtitle: Pair<Int, Pair<String, String>>?,
        subtitles: SparseArray<Pair<String, String>?>
    ) {
        dismissableRef = WeakReference(
                VideoSubtitlesBottomSheet.show(activity, subtitle, subtitles, listener, callbackProxy))
    }

    fun showVideoMenu(activity: FragmentActivity) {
        video?.let {
            dismissableRef =
                    WeakReference(VideoBridge.get().showVideoMenu(activity, it, AuthBridge.get().getAccount(), callbackProxy))
        }
    }

    fun showLinkStats(context: Context) {
        video?.let {
            dismissableRef =
                    WeakReference(VideoLinkStatsBottomSheet.show(context, it, callbackProxy))
        }
    }

    /**
     * Passes this controller so the sheet's stats action can call showLinkStats, which then
     * replaces dismissableRef with the stats sheet.
     */
    fun showActionLinkMenu(activity: Activity) {
        video?.let {
            dismissableRef =
                    WeakReference(
                            VideoActionLinkBottomSheet(it, AuthBridge.get(), callbackProxy, this).show(activity))
        }
    }

    inner class PendingCallback : ModalDialogCallback {
        /**
         * Stays balanced only if each sheet reports both shown and dismissed; e.g. two shown and
         * one dismissed leaves 1, so hasPending is true.
         */
        private var pendingCount = 0

        override fun onModalShown(tag: String?) {
            callback?.onModalShown(tag)
            pendingCount++
        }

        override fun onModalDismissed(tag: String?) {
            callback?.onModalDismissed(tag)
            pendingCount--
        }

        fun hasPending(): Boolean {
            return pendingCount > 0
        }
    }
}
