package com.vk.bridges

import android.app.Activity
import com.vk.dto.common.VideoFile

/** The video player's side of the app: the video area installs it with [set] when the app starts. */
interface VideoBridge {

    /** Opens [video] in the player; [referrer] tells where it was opened from. */
    fun openVideo(activity: Activity, video: VideoFile, referrer: String?)

    companion object {
        private var bridge: VideoBridge? = null

        @JvmStatic
        fun get(): VideoBridge = bridge ?: throw IllegalStateException("No video bridge installed")

        @JvmStatic
        fun set(bridge: VideoBridge) {
            this.bridge = bridge
        }
    }
}
