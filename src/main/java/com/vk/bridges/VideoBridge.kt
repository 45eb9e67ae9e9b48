package com.vk.bridges

import android.app.Activity
import android.content.Context
import com.vk.core.util.Dismissable
import com.vk.dto.common.VideoFile
import com.vk.navigation.ModalDialogCallback

/** The video player's side of the app: the video area installs it with [set] when the app starts. */
interface VideoBridge {

    /** Opens [video] in the player; [referrer] tells where it was opened from. */
    fun openVideo(activity: Activity, video: VideoFile, referrer: String?)

    /** The menu of [video] for [account]; [callback] hears it show and go. */
    fun showVideoMenu(activity: Activity, video: VideoFile, account: AuthAccount, callback: ModalDialogCallback): Dismissable

    /** Removes [video]'s action link. */
    fun removeActionLink(context: Context, video: VideoFile)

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
