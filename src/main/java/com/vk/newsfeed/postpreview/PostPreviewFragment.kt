/*
 * The presenter is built with the fragment, started from onViewCreated with the arguments its
 * Builder stored, and stopped in onDestroyView; in between it drives the screen only through the
 * PostPreviewView methods here. The list's adapter reads the items data set, which setItems
 * replaces. Three panels (content, progress and error) are toggled through show. A load error
 * replaces the content with the error panel, while API and publish errors only show a toast.
 */
package com.vk.newsfeed.postpreview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.core.fragments.BaseFragment
import com.vk.core.util.Screen
import com.vk.core.util.ToastUtils
import com.vk.extensions.setVisible
import com.vk.lists.ListDataSet
import com.vk.navigation.Navigator
import com.vk.newsfeed.adapters.PostDisplayItemsAdapter
import com.vtosters.lite.R
import com.vtosters.lite.ui.posts.PostDisplayItem
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

/**
 * The screen where the user sees the post an app asks to publish, and publishes it. It ends with the result OK and
 * the new post's id ("post_id") once the post is published.
 */
class PostPreviewFragment : BaseFragment(), PostPreviewView {

    /**
     * Built at construction with this fragment as its view, but it may call back only after
     * onCreateView, since every view lookup goes through root.
     */
    private val presenter = PostPreviewPresenter(this)
    private val items = ListDataSet<PostDisplayItem>()
    private lateinit var root: View

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        root = inflater.inflate(R.layout.fragment_post_preview, container, false)
        view<RecyclerView>(R.id.post_preview_list).apply {
            layoutManager = LinearLayoutManager(inflater.context)
            adapter = PostDisplayItemsAdapter(items)
        }
        view<View>(R.id.post_preview_publish).setOnClickListener { presenter.onPublishButtonClicked() }
        view<View>(R.id.post_preview_retry).setOnClickListener { presenter.onRetry() }
        return root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Starting here means root, the list and both button listeners exist before the presenter
        // calls back; requireArguments throws if the fragment was opened without the Builder's
        // arguments.
        presenter.onStart(requireArguments())
    }

    override fun onDestroyView() {
        presenter.onStop()
        super.onDestroyView()
    }

    /**
     * The !! turns a missing id into a NullPointerException at the call.
     */
    private fun <T : View> view(id: Int): T = root.findViewById<T>(id)!!

    override fun setUserPhoto(url: String) {
        view<ImageView>(R.id.post_preview_user_photo).contentDescription = url
    }

    override fun showError() = showErrorText(getString(R.string.error_unknown))

    override fun showError(code: Int) = showErrorText(getString(R.string.post_preview_error_code, code))

    /**
     * A null message becomes an empty string in the formatted text.
     */
    override fun showError(code: Int, message: String?) =
        showErrorText(getString(R.string.post_preview_error_message, code, message.orEmpty()))

    /**
     * Hides progress and content before showing the error panel, so only the error state stays on
     * screen.
     */
    private fun showErrorText(text: String) {
        view<TextView>(R.id.post_preview_error_text).text = text
        setLoadingVisible(false)
        setContentVisible(false)
        setErrorVisible(true)
    }

    /**
     * Unlike showError, this leaves the content and error panels as they are; only the progress
     * hides.
     */
    override fun showApiError(error: VKApiExecutionException) {
        setLoadingVisible(false)
        ToastUtils.showToast(error.message)
    }

    override fun showPublishError() {
        setLoadingVisible(false)
        ToastUtils.showToast(R.string.post_preview_publish_error)
    }

    override fun addDisposable(disposable: Disposable) = disposeOnDestroy(disposable)

    /**
     * Enabling also hides the progress; disabling leaves it as it is.
     */
    override fun setPublishEnabled(enabled: Boolean) {
        view<View>(R.id.post_preview_publish).isEnabled = enabled
        if (enabled) setLoadingVisible(false)
    }

    override fun showProgress(observable: Observable<*>) = setLoadingVisible(true)

    override fun onPostPublished(postId: Int) {
        ToastUtils.showToast(R.string.post_preview_published)
        // The result goes to the host activity only when one is attached; finish runs either way.
        activity?.setResult(Activity.RESULT_OK, Intent().putExtra("post_id", postId))
        finish()
    }

    /**
     * 48 dp converted to pixels.
     */
    override fun getImageWidth() = Screen.dp(48)

    override fun showAppInfo(appName: String, appPhotoUrl: String, fromGroupWall: Boolean, isCurrentUser: Boolean, ownerName: String) {
        view<ImageView>(R.id.post_preview_app_photo).contentDescription = appPhotoUrl
        // isCurrentUser is checked first, so it wins: with both flags true, the text names the
        // user's own wall, not the group's.
        val wall = when {
            isCurrentUser -> getString(R.string.post_preview_your_wall)
            fromGroupWall -> getString(R.string.post_preview_group_wall, ownerName)
            else -> getString(R.string.post_preview_user_wall, ownerName)
        }
        view<TextView>(R.id.post_preview_app_info).text = getString(R.string.post_preview_app_info, appName, wall)
    }

    override fun setItems(items: List<PostDisplayItem>) = this.items.setItems(items)

    override fun setContentVisible(visible: Boolean) = show(R.id.post_preview_content, visible)

    override fun setLoadingVisible(visible: Boolean) = show(R.id.post_preview_progress, visible)

    override fun setErrorVisible(visible: Boolean) = show(R.id.post_preview_error, visible)

    private fun show(id: Int, visible: Boolean) {
        view<View>(id).setVisible(visible)
    }

    /** Opens the preview of the post the app [appId] asks to publish; [params]: the post's parameters (a query string). */
    class Builder(appId: Int, params: String) : Navigator(PostPreviewFragment::class.java) {
        /**
         * These keys must match the ones the presenter reads in onStart: "appId" and "params".
         */
        init {
            args.putInt("appId", appId)
            args.putString("params", params)
        }
    }
}
