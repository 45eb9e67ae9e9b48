package com.vk.newsfeed.postpreview

import android.os.Bundle

/** The presenter of the post preview screen. */
interface PostPreviewContract {
    /** Loads the preview of the screen's arguments: "appId" and "params" (the post's parameters, a query string). */
    fun onStart(args: Bundle)
    fun resetView()
    fun onStop()
    fun onRetry()
    fun onPublishButtonClicked()
}
