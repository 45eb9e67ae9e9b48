/*
 * Loads a preview of a wall post described by a query-style "params" string for an app, shows it
 * under the chosen owner (the current user or a group), and publishes it with NewPostRequest.
 * onStart parses the params and runs the preview request; applyPreviewInfo then fills owner and
 * renders the entry. onPublishButtonClicked reads owner and params to build the post request.
 * pendingAction holds whichever operation ran last, and onRetry re-runs it.
 */
package com.vk.newsfeed.postpreview

import android.net.Uri
import android.os.Bundle
import android.util.SparseArray
import com.vk.api.wall.NewPostRequest
import com.vk.api.newsfeed.PostPreviewWithInfoRequest
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.dto.newsfeed.Owner
import com.vk.dto.newsfeed.PostPreviewWithInfo
import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.dto.newsfeed.entries.Post
import com.vk.newsfeed.PostDisplayItemsBuilder
import com.vtosters.lite.auth.VKAccountManager
import com.vtosters.lite.ui.posts.PostDisplayContext
import io.reactivex.functions.Consumer
import java.io.IOException

class PostPreviewPresenter(private val view: PostPreviewView) : PostPreviewContract {

    companion object {
        /**
         * Error code passed to showError when a failure is neither a positive-coded API error nor
         * an IOException.
         */
        private const val ERROR_NOTHING_TO_SHOW = -100
    }

    /**
     * After a publish click this holds the publish action, so a retry then republishes instead of
     * reloading the preview.
     */
    private var pendingAction: (() -> Unit)? = null
    /**
     * Assigned by applyPreviewInfo. If publishing starts before a preview has loaded, it is still
     * null and the owners map stays empty.
     */
    private var owner: Owner? = null
    private var params: String? = null

    override fun onStart(args: Bundle) {
        val currentUserPhoto = VKAccountManager.getCurrent().getPhoto() ?: ""
        view.setUserPhoto(currentUserPhoto)
        params = args.getString("params", "")

        val appId = args.getInt("appId", 0)

        // The params may come with or without a leading '?'. Both "owner_id=-5&from_group=1" and
        // "?owner_id=-5&from_group=1" parse as "?owner_id=-5&from_group=1".
        val uriParams = Uri.parse("?" + params.orEmpty().removePrefix("?"))
        val ownerId = uriParams.getQueryParameter("owner_id")?.toInt() ?: 0
        // A missing owner_id gives 0, which counts as a user wall. Negative ids match the negated
        // group id built in applyPreviewInfo.
        val fromGroupWall = ownerId < 0

        val fromGroup = uriParams.getBooleanQueryParameter("from_group", false)

        pendingAction = {
            setViewState(loading = true)

            val request = PostPreviewWithInfoRequest(appId, params.orEmpty())
            val disposable = request.toUiObservable()
                    .subscribe(Consumer {
                        applyPreviewInfo(it, fromGroupWall, fromGroup)
                    }, Consumer {
                        if (it is VKApiExecutionException) {
                            // API errors with a positive code show their own code and message.
                            // Everything else falls through to the checks below.
                            if (it.code > 0) {
                                view.showError(it.code, it.message)
                                return@Consumer
                            }
                        }

                        // Network failures show the retryable error state. Any other failure shows
                        // the fixed "nothing to show" error.
                        if (it is IOException) {
                            setViewState(error = true)
                        } else {
                            view.showError(ERROR_NOTHING_TO_SHOW)
                        }
                    })

            view.addDisposable(disposable)
        }

        pendingAction?.invoke()
    }

    override fun resetView() {
        view.showError()
    }

    override fun onStop() {
    }

    override fun onRetry() {
        pendingAction?.invoke()
    }

    override fun onPublishButtonClicked() {
        // Stays disabled until the error handler below re-enables it.
        view.setPublishEnabled(false)

        // The local copy lets the null check smart-cast, and the closure captures this value for
        // retries.
        val params = params
        if (params != null) {
            val owners = SparseArray<Owner>(1)
            owner?.let { owners.append(it.getUid(), it) }

            pendingAction = {
                val method = NewPostRequest(owners)
                method.withParams(params)
                val observable = method
                        .toUiObservable()
                view.showProgress(observable)
                val disposable = observable
                        .subscribe(Consumer<Post> { view.onPostPublished(it.getPostId()) }, Consumer<Throwable> { e ->
                            view.setPublishEnabled(true)
                            if (e is VKApiExecutionException) {
                                if (e.code > 0) {
                                    view.showError(e.code, e.message)
                                } else {
                                    view.showApiError(e)
                                }
                            } else {
                                view.showPublishError()
                            }
                        })

                view.addDisposable(disposable)

            }

            pendingAction?.invoke()
        }
    }

    private fun applyPreviewInfo(previewInfo: PostPreviewWithInfo, fromGroupWall: Boolean, fromGroup: Boolean) {
        val accountManager = VKAccountManager.getCurrent()

        // The group becomes the owner only when from_group is set and the owner id is negative.
        // For example, owner_id=-5 without from_group is posted as the current user.
        owner = if (!fromGroup || !fromGroupWall) {
            Owner(accountManager.getUid(), accountManager.getName(), accountManager.getPhoto(), accountManager.getVerifyInfo())
        } else {
            val group = previewInfo.getGroup()
            // A missing group yields owner id 0 with null name, photo and verify info.
            Owner(-(group?.id ?: 0), group?.name, group?.photo, group?.verifyInfo)
        }

        // The owner is assigned before this check, so it is set even when there is no entry to
        // show.
        if (previewInfo.getEntry() == null) {
            setViewState(error = true)
            return
        }

        setViewState(content = true)

        previewInfo.getApp()?.let { app ->

            val ownerName = if (fromGroupWall) {
                previewInfo.getGroup()?.name
            } else {
                previewInfo.getProfile()?.fullName
            } ?: ""

            val appName = app.name ?: ""
            val appPhotoUrl = app.photo?.getImageByWidth(view.getImageWidth())?.getUrl() ?: ""
            val profile = previewInfo.getProfile()
            // Compares the previewed profile with the signed-in account so the view can show that
            // the author is the current user.
            val isCurrentUser = profile != null && accountManager.getUid() == profile.uid
            view.showAppInfo(appName, appPhotoUrl, fromGroupWall, isCurrentUser, ownerName)
        }

        previewInfo.getEntry()?.let {
            // Here owner is always non-null because it was just assigned. An entry that is not a
            // Post leaves the content state visible with no items and publishing disabled.
            if (it is Post) {
                // The preview shows the chosen owner in place of the post's own.
                owner?.let { owner ->
                    it.getOwner().setUid(owner.getUid())
                    it.getOwner().setName(owner.getName())
                    it.getOwner().setPhoto(owner.getPhoto())
                    it.getOwner().setVerifyInfo(owner.getVerifyInfo())
                    it.getFlags().setFlag(Post.FLAG_PREVIEW, true)

                    displayEntry(it)
                }
            }
        }
    }

    private fun displayEntry(post: NewsEntry) {
        val postDisplayContext = PostDisplayContext.PostDisplayContextBuilder().build()
        // Builds the items with an empty ref and the "single" entry type, as a lone post.
        val postDisplayItems = PostDisplayItemsBuilder.build(post, postDisplayContext, "", "single", false)

        view.setItems(postDisplayItems)
        view.setPublishEnabled(true)
    }

    /**
     * Only the flags passed as true are shown and the rest default to false, so each call switches
     * to exactly the named states.
     */
    private fun setViewState(error: Boolean = false, loading: Boolean = false, content: Boolean = false) {
        view.setContentVisible(content)
        view.setLoadingVisible(loading)
        view.setErrorVisible(error)
    }

}
