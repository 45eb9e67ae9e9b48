package com.vk.libvideo.ui

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.vk.dto.common.MusicVideoFile
import com.vk.dto.common.VideoFile
import com.vk.imageloader.view.VKImageView
import io.reactivex.disposables.Disposables

/** Covers a video's preview when the video may not be watched here. */
class VideoRestrictionView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {

    companion object {
        /**
         * Shows [video]'s preview ([onShow] loads it into [preview]) unless the video is restricted ([onRestricted]);
         * [onLoad] gets the work started for the preview.
         */
        @JvmStatic
        @Suppress("UNUSED_PARAMETER")
        fun bindPreview(video: VideoFile, preview: VKImageView, restrictionView: VideoRestrictionView, onShow: () -> Unit,
                        onRestricted: () -> Unit, onLoad: (io.reactivex.disposables.Disposable) -> Unit, duration: DurationView) {
            if ((video as? MusicVideoFile)?.restricted == true) onRestricted() else onShow()
            onLoad(Disposables.empty())
        }
    }
}

/** A video's length over its preview. */
class DurationView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : AppCompatTextView(context, attrs)
