/*
 * Chained setters choose which options to offer, and build turns them into a list of action ids
 * paired with title strings. That list is wrapped in a popup whose rows are plain padded text
 * views. A tap on a row hands the popup and the row's action id to the listener, which decides
 * what to do, including whether to close the popup. Setters only affect popups built after them.
 */
package com.vk.newsfeed

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.dialogs.actionspopup.ActionsPopup
import com.vk.core.util.Screen
import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.dto.newsfeed.entries.Post
import com.vtosters.lite.R
import com.vtosters.lite.api.newsfeed.NewsfeedIgnoreItem

/** Builds the options popup of an entry: bookmark it, hide it from the feed, and its own actions (copy its text). */
class NewsEntryActionsMenuBuilder(private val entry: NewsEntry) {

    private var showFave = false
    private var entryActions = false
    private var showIgnore = false
    private var listener: NewsEntryActionListener? = null

    fun setShowFaveAction(show: Boolean) = apply { showFave = show }

    fun setEntryActionsEnabled(enabled: Boolean) = apply { entryActions = enabled }

    fun setShowIgnoreAction(show: Boolean) = apply { showIgnore = show }

    fun setActionListener(listener: NewsEntryActionListener) = apply { this.listener = listener }

    /**
     * Offers options in a fixed order, each only when switched on. Bookmark comes first, for posts
     * only, titled by whether the post is already a favourite. Hide follows, when
     * NewsfeedIgnoreItem allows it for the entry. Copy text comes last, for posts only. With
     * nothing switched on, the popup has no rows.
     */
    fun build(anchor: View): ActionsPopup {
        val actions = ArrayList<Pair<Int, Int>>()
        if (showFave && entry is Post) actions.add(ACTION_FAVE to if (entry.isFavorite) R.string.fave_remove else R.string.fave_add)
        if (showIgnore && NewsfeedIgnoreItem.canIgnore(entry)) actions.add(ACTION_IGNORE to R.string.newsfeed_ignore)
        if (entryActions && entry is Post) actions.add(ACTION_COPY_TEXT to R.string.newsfeed_copy_text)
        // Declared before the adapter so that row clicks can hand the popup over. It is assigned
        // as soon as the popup is built, before build returns.
        var popup: ActionsPopup? = null
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = actions.size

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                object : RecyclerView.ViewHolder(TextView(parent.context).apply { setPadding(Screen.dp(16), Screen.dp(12), Screen.dp(16), Screen.dp(12)) }) {}

            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
                val (action, title) = actions[position]
                (holder.itemView as TextView).setText(title)
                // With no listener set, a tap does nothing.
                holder.itemView.setOnClickListener { listener?.onActionSelected(popup, action) }
            }
        }
        popup = ActionsPopup.Builder(anchor, true).setAdapter(adapter).build()
        return popup
    }

    /**
     * The ids name actions, not row positions. For example, with only hide and copy shown, tapping
     * the first row still sends ACTION_IGNORE (1).
     */
    companion object {
        const val ACTION_FAVE = 0
        const val ACTION_IGNORE = 1
        const val ACTION_COPY_TEXT = 2
    }
}
