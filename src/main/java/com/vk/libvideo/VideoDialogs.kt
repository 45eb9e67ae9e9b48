package com.vk.libvideo

import android.app.Activity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Button
import android.widget.FrameLayout
import android.widget.TextView
import com.vk.dto.common.VideoFile
import com.vk.libvideo.dialogs.AnimationDialog
import com.vk.libvideo.dialogs.AnimationDialogCallback
import com.vk.libvideo.dialogs.AnimationFeedDialog
import com.vk.libvideo.dialogs.BaseAnimationDialog
import com.vk.media.player.ExoPlayerBase

private const val THEME = android.R.style.Theme_Black_NoTitleBar_Fullscreen

/** The views of a full-screen video: the video filling a frame, its title below, and a close button. */
private class FullscreenViews(dialog: BaseAnimationDialog, video: VideoFile, val player: ExoPlayerBase) {
    val frame = FrameLayout(dialog.context)
    val videoView = VideoTextureView(dialog.context, player)
    val title = TextView(dialog.context)
    val close = Button(dialog.context)

    init {
        videoView.setContentSize(video.width, video.height)
        frame.addView(videoView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        title.text = video.title
        close.setText(R.string.video_close)
        close.setOnClickListener { dialog.dismiss() }
        dialog.content.addView(frame, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        dialog.content.addView(title, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.BOTTOM))
        dialog.content.addView(close, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
    }

    fun setVolume(volume: Float) {
        player.player.volume = volume
    }
}

/** A video full screen, moved there from its view on the video screen and back; no animation in landscape. */
class VideoFullscreenDialog(activity: Activity, callback: AnimationDialogCallback, player: ExoPlayerBase, video: VideoFile) :
    AnimationDialog(activity, callback, true, THEME) {

    private val views = FullscreenViews(this, video, player)

    override val fadeViews: List<View> get() = listOf(views.close, views.title)

    override fun getPrimaryProvider() = views.videoView

    override fun getPrimaryView(): View = views.frame

    override fun onVolumeChanged(volume: Float) = views.setVolume(volume)
}

/**
 * A live video full screen, in the feed's form: its title over the video; closed, it goes back to its view when
 * that shows, else it slides out.
 */
class LiveFullscreenDialog(activity: Activity, callback: AnimationDialogCallback, player: ExoPlayerBase, video: VideoFile) :
    AnimationFeedDialog(activity, callback, THEME) {

    private val views = FullscreenViews(this, video, player)

    override fun getOverlayViews(): List<View> = listOf(views.title)

    override fun getFadeViews(): List<View> = listOf(views.close)

    override fun onBeforeHide() {}

    override fun shouldCloseAnimated() = callback.viewLocation != null

    override fun shouldSlideOut() = false

    override fun getPrimaryProvider() = views.videoView

    override fun getPrimaryView(): View = views.frame

    override fun onVolumeChanged(volume: Float) = views.setVolume(volume)
}
