package com.vk.common.links

import android.app.Activity
import com.vk.bridges.VideoBridge
import com.vk.dto.common.VideoFile

/** Opens [video] in the video player; [referrer] tells where it was opened from. */
fun openVideo(activity: Activity, video: VideoFile, referrer: String?) {
    VideoBridge.get().openVideo(activity, video, referrer)
}
