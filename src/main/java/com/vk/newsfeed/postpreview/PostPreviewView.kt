package com.vk.newsfeed.postpreview

import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vtosters.lite.ui.posts.PostDisplayItem
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/** The post preview screen, as its presenter sees it. */
interface PostPreviewView {
    fun setUserPhoto(url: String)
    /** Shows the general error state. */
    fun showError()
    fun showError(code: Int)
    fun showError(code: Int, message: String?)
    fun showApiError(error: VKApiExecutionException)
    fun showPublishError()
    fun addDisposable(disposable: Disposable)
    fun setPublishEnabled(enabled: Boolean)
    /** The post is being published ([observable], which the presenter runs). */
    fun showProgress(observable: Observable<*>)
    fun onPostPublished(postId: Int)
    /** The width to take the app's photo at. */
    fun getImageWidth(): Int
    fun showAppInfo(appName: String, appPhotoUrl: String, fromGroupWall: Boolean, isCurrentUser: Boolean, ownerName: String)
    fun setItems(items: List<PostDisplayItem>)
    fun setContentVisible(visible: Boolean)
    fun setLoadingVisible(visible: Boolean)
    fun setErrorVisible(visible: Boolean)
}
