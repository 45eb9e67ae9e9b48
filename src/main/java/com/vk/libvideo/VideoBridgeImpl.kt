/*
 * Lets other parts of the app reach the video screen and the video actions. [openVideo] passes the
 * ids and referrer to VideoFragment through its arguments. The menu's removal and
 * [removeActionLink] send a server request, and [done] turns its result into a toast.
 */
package com.vk.libvideo

import android.app.Activity
import android.content.Context
import com.vk.api.video.VideoDelete
import com.vk.api.video.VideoRemoveActionLink
import com.vk.bridges.AuthAccount
import com.vk.bridges.VideoBridge
import com.vk.core.util.Dismissable
import com.vk.core.util.ToastUtils
import com.vk.dto.common.VideoFile
import com.vk.libvideo.bottomsheet.VideoBottomSheet
import com.vk.navigation.ModalDialogCallback
import com.vk.navigation.Navigator
import com.vk.navigation.NavigatorKeys
import io.reactivex.functions.Consumer

/** The video area's side of the app: the video screen, the video menu and the action links. */
class VideoBridgeImpl : VideoBridge {

    override fun openVideo(activity: Activity, video: VideoFile, referrer: String?) {
        Navigator(VideoFragment::class.java).apply {
            // VideoFragment reads these keys back in onCreateView to request the video.
            args.putInt(VideoFragment.OWNER_ID, video.ownerId)
            args.putInt(VideoFragment.VIDEO_ID, video.videoId)
            args.putString(NavigatorKeys.REF, referrer)
        }.open(activity)
    }

    /** The main menu; the account's own video can be removed from it. */
    override fun showVideoMenu(activity: Activity, video: VideoFile, account: AuthAccount, callback: ModalDialogCallback): Dismissable =
        VideoBottomSheet.show(activity, video, null, null, 0, callback, account.userId == video.ownerId) {
            // The ownership test decides whether the sheet offers removal. A removal only shows a
            // toast and changes nothing locally.
            done(VideoDelete(video.ownerId, video.videoId).toUiObservable(), R.string.video_removed) {}
        }

    override fun removeActionLink(context: Context, video: VideoFile) {
        done(VideoRemoveActionLink(video.ownerId, video.videoId).toUiObservable(), R.string.video_action_link_removed) {
            video.actionLink = null
        }
    }

    private fun done(request: io.reactivex.Observable<Boolean>, message: Int, onDone: () -> Unit) {
        // Any emitted value counts as success: onDone runs first, and then the message shows. A
        // failure shows the error's message instead.
        request.subscribe(Consumer {
            onDone()
            ToastUtils.showToast(message)
        }, Consumer { ToastUtils.showToast(it.message) })
    }
}
