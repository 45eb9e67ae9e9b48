package com.vk.bridges

import android.app.Activity
import android.content.Intent
import com.vtosters.lite.attachments.AudioAttachment

/** Shares things through the apps that take text. */
object SharingBridge {

    @JvmStatic
    fun instance() = this

    fun share(activity: Activity, attachment: AudioAttachment) {
        // The track's string form, then a link ending in A1()'s value.
        val text = "${attachment.track} https://vk.com/audio${attachment.track.A1()}"
        // The chooser has no title (null).
        activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text), null))
    }
}
