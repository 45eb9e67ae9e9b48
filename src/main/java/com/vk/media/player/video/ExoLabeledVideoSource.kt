package com.vk.media.player.video

import android.net.Uri
import com.google.android.exoplayer2.Format
import com.google.android.exoplayer2.source.MediaSource

/** A video source that names the subtitles to show by default (by their label). */
class ExoLabeledVideoSource(
    uri: Uri,
    durationMs: Long,
    videoFormat: Format,
    textFormats: Array<Format>,
    private val defaultTextTrackLabel: String?
) : MediaSource(uri, durationMs, videoFormat, *textFormats) {

    fun getDefaultTextTrackLabel(): String? = defaultTextTrackLabel
}
