/*
 * Turns track add and remove events into toasts: a fixed message on success, the API's error text
 * on failure. The app context is used, so no activity has to be alive.
 */
package com.vk.music.model.v

import com.vk.api.base.ApiUtils
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.core.util.AppContextHolder
import com.vk.core.util.ToastUtils
import com.vk.dto.music.MusicTrack
import com.vk.music.common.MusicTrackModel
import com.vtosters.lite.R

/** Tells the user, in a toast, that a track was added or removed, or why it could not be. */
open class MusicTrackModelNotificationCallback : MusicTrackModel.TrackModelCallback {

    override fun onTrackAdded(model: MusicTrackModel, track: MusicTrack?, error: VKApiExecutionException?, fromPlayer: Boolean) =
        show(R.string.music_track_added, error)

    override fun onTrackRemoved(model: MusicTrackModel, track: MusicTrack?, error: VKApiExecutionException?, fromPlayer: Boolean) =
        show(R.string.music_track_removed, error)

    /**
     * Only whether error is null picks the message; the track and fromPlayer play no part.
     */
    private fun show(done: Int, error: VKApiExecutionException?) = if (error == null) {
        ToastUtils.showToast(done)
    } else {
        ToastUtils.showToast(ApiUtils.getErrorMessage(AppContextHolder.context, error))
    }
}
