package com.vk.bridges

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.vk.api.video.VideoActionLinkClick
import com.vk.core.util.RxUtil
import io.reactivex.functions.Consumer

/** Opens videos' action links, and counts the clicks on them. */
class ActionLinksBridge private constructor() {

    /** Tells the server of a click on the link of video [videoId] of [ownerId]. */
    fun trackClick(videoId: Int, ownerId: Int) {
        VideoActionLinkClick(ownerId, videoId).toObservable().subscribe(Consumer {}, RxUtil.errorConsumer())
    }

    fun open(context: Context, link: String) {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    companion object {
        private val instance = ActionLinksBridge()

        @JvmStatic
        fun get() = instance
    }
}
