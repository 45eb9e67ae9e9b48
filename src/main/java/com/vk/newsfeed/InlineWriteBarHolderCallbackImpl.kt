package com.vk.newsfeed

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.vk.api.wall.WallCreateComment
import com.vk.core.util.KeyboardUtils
import com.vk.core.util.ToastUtils
import com.vk.dto.newsfeed.entries.Post
import com.vk.newsfeed.holders.InlineWriteBarHolder
import com.vk.stickers.StickersView
import com.vk.stickers.keyboard.KeyboardPopup
import com.vtosters.lite.R
import io.reactivex.functions.Consumer
import java.lang.ref.WeakReference

/**
 * The side of a list that its inline write bars (the bars to comment an entry under it) talk to: it sends their
 * comments, and closes an open bar (the one being written in) on back, on a drag of the list and when the keyboard
 * hides.
 */
class InlineWriteBarHolderCallbackImpl(
    private val fragment: EntriesListFragment<*>,
    private val stickersView: StickersView?,
    private val keyboardPopup: KeyboardPopup?,
    private val anchorView: View?,
    private val holders: ArrayList<WeakReference<InlineWriteBarHolder>>
) {

    private fun openHolder(): InlineWriteBarHolder? = holders.mapNotNull { it.get() }.firstOrNull { it.isOpen() }

    /** Closes the open bar: it loses the focus, the keyboards hide. */
    fun collapse() {
        keyboardPopup?.dismiss()
        openHolder()?.let {
            it.close()
            KeyboardUtils.hideKeyboardForView(anchorView ?: it.itemView)
        }
    }

    /** Empties every bar. */
    fun reset() = holders.forEach { it.get()?.clear() }

    fun onScrollStateChanged(newState: Int) {
        if (newState == RecyclerView.SCROLL_STATE_DRAGGING) collapse()
    }

    /** Back closes the open bar, if one is. */
    fun onBackPressed(): Boolean {
        if (openHolder() == null && keyboardPopup?.isShowing() != true) return false
        collapse()
        return true
    }

    /** The bar picks nothing from other screens: no result to take. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    }

    fun onKeyboardHidden() = collapse()

    /** Brings the open bar above the keyboard. */
    fun onKeyboardShown() {
        openHolder()?.let { fragment.scrollToPositionAndOffset(it.adapterPosition, it.itemView.height) }
    }

    /** Sends [text] as a comment on [post]; the bar that sent it is emptied and closed. */
    fun send(holder: InlineWriteBarHolder, post: Post, text: String) {
        fragment.addDisposable(WallCreateComment(post.getOwnerId(), post.getPostId(), text).toUiObservable().subscribe(Consumer {
            post.commentsCount++
            holder.clear()
            collapse()
            ToastUtils.showToast(R.string.comment_sent)
        }, Consumer { ToastUtils.showToast(it.message) }))
    }
}
