package com.vk.newsfeed.controllers

import android.app.Activity
import android.content.Context
import androidx.appcompat.app.AlertDialog
import com.vk.core.util.ToastUtils
import com.vk.dto.newsfeed.PostTopic
import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.dto.newsfeed.entries.Post
import com.vtosters.lite.R
import com.vtosters.lite.api.newsfeed.NewsfeedIgnoreItem
import io.reactivex.functions.Consumer

/** What is done with posts from the lists. */
object PostsController {

    /** Hides [entry] from the user's feeds (on the server); a toast tells how it went. */
    @JvmStatic
    fun ignoreEntry(activity: Activity, entry: NewsEntry, ref: String?) {
        val post = entry as? Post ?: return
        NewsfeedIgnoreItem(post, ref).toUiObservable().subscribe(Consumer {
            ToastUtils.showToast(R.string.newsfeed_ignored)
        }, Consumer { ToastUtils.showToast(it.message) })
    }

    /** Lets the user pick one of [topics], [currentId] marked; [onSelected] gets the topic picked. */
    @JvmStatic
    fun showTopicsSelectionDialog(context: Context, topics: List<PostTopic>, currentId: Int, onSelected: (PostTopic) -> Unit) {
        AlertDialog.Builder(context)
            .setTitle(R.string.posting_topic)
            .setSingleChoiceItems(topics.map { it.title }.toTypedArray(), topics.indexOfFirst { it.id == currentId }) { dialog, which ->
                dialog.dismiss()
                onSelected(topics[which])
            }
            .show()
    }
}
