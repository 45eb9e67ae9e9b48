/*
 * Binds a music video item into a list row, showing its title, formatted subtitle, explicit
 * marker, duration, artist avatar, and either a preview image or a restriction background. onBind
 * fills the text views and avatar, then bindImage hands the choice to
 * VideoRestrictionView.bindPreview, which gets two display callbacks and a third that holds the
 * image subscription. The playback launch context arrives separately through setPlaybackContext
 * and is read only when the row is clicked, to build the referrer passed to openVideo.
 */
package com.vk.music.sections.types

import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.vk.common.links.openVideo
import com.vk.core.util.Screen
import com.vk.core.util.toActivity
import com.vk.core.utils.CustomImageUtils
import com.vk.core.utils.VideoFormatter
import com.vk.dto.common.MusicVideoFile
import com.vk.dto.common.VideoFile
import com.vk.extensions.hide
import com.vk.extensions.onClick
import com.vk.extensions.setVisible
import com.vk.extensions.show
import com.vk.imageloader.view.VKCircleImageView
import com.vk.imageloader.view.VKImageView
import com.vk.libvideo.VideoUtils
import com.vk.libvideo.ui.DurationView
import com.vk.libvideo.ui.VideoRestrictionView
import com.vk.medianative.R
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.ui.common.MusicViewHolder
import io.reactivex.disposables.Disposable

open class MusicSectionVideoClipsHolder(group: ViewGroup) :
    MusicViewHolder<VideoFile>(2131559261, group),
    MusicSectionHolder.PlaybackContextListener {

    protected val avatar: VKCircleImageView = itemView.findViewById(R.id.avatar)

    protected val subtitleViews: TextView = itemView.findViewById(R.id.subtitle_views)

    private val title: TextView = itemView.findViewById(R.id.title)

    private val preview: VKImageView = itemView.findViewById(R.id.preview)

    private val duration: DurationView = itemView.findViewById(R.id.duration)

    private val explicit: ImageView = itemView.findViewById(R.id.explicit)

    private val restrictionView: VideoRestrictionView = itemView.findViewById(2131365565)

    /**
     * Created once per holder and reused on every bind, as is the restriction background below.
     */
    private val placeholder = ContextCompat.getDrawable(itemView.context, 2131233382)

    private val restrictionBackground =
        com.vk.core.view.VideoRestrictionView.createBackground(group.context, Screen.dp(6))

    private var imageDisposable: Disposable? = null

    /**
     * Stays NONE until setPlaybackContext is called.
     */
    private var launchContext: MusicPlaybackLaunchContext = MusicPlaybackLaunchContext.NONE

    override fun onBind(item: VideoFile) {
        // Items that are not MusicVideoFile are skipped, so none of the row's views are updated
        // for them.
        if (item !is MusicVideoFile) return
        title.text = item.title
        subtitleViews.text = VideoFormatter.formatSubtitle(itemView.context, item, 2130970011)
        explicit.setVisible(item.isExplicit())
        duration.text = VideoUtils.formatDuration(itemView.context, item)
        duration.setBackgroundResource(2131230961)
        CustomImageUtils.setPlaceholder(avatar, "artist_not_transparent")
        avatar.load(VideoFormatter.getArtistImageUrl(item, avatar.width))
        bindImage(item)
        // The listener reads launchContext when clicked, not when bound, so a context set after
        // onBind still reaches the referrer.
        itemView.onClick {
            val activity = itemView.context.toActivity()
            // If the context does not resolve to an activity, the click does nothing.
            if (activity != null) {
                openVideo(activity, item, MusicPlaybackLaunchContext.getReferrer(launchContext))
            }
        }
    }

    private fun bindImage(musicVideo: MusicVideoFile) {
        VideoRestrictionView.bindPreview(
            musicVideo,
            preview,
            restrictionView,
            // video may be shown: load its preview image
            {
                with(preview) {
                    show()
                    duration.show()
                    restrictionView.hide()
                    setPlaceholderImage(placeholder)
                    // The size is chosen by the full display width, not the preview view's width,
                    // and if no size is found, null is passed to load.
                    val src = musicVideo.image.findSizeForWidth(
                        Screen.displayWidth(
                            itemView.context
                        )
                    )
                    load(src?.url)
                }
            },
            // video is restricted: show the restriction background instead of the preview
            {
                // Clearing first keeps an image from an earlier bind from staying under the
                // restriction background.
                preview.clear()
                duration.hide()
                preview.show()
                restrictionView.hide()
                preview.setPlaceholderImage(restrictionBackground)
            },
            // keep only the latest image subscription
            {
                imageDisposable?.dispose()
                imageDisposable = it
            },
            duration
        )
    }

    override fun setPlaybackContext(context: MusicPlaybackLaunchContext) {
        launchContext = context
    }
}
