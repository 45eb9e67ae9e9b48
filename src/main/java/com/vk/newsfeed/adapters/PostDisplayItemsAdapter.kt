/*
 * Picks a row type for each item, makes the matching holder and binds it, telling the observer
 * after each of these steps and on recycling. Its collaborators arrive through setters and are
 * read only at the moment they are used. The write-bar callback is read when a write-bar holder is
 * made. The view and the holder callback are read at each bind. Setting one later therefore
 * reaches only rows made or bound afterwards.
 */
package com.vk.newsfeed.adapters

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.vk.dto.newsfeed.entries.Html5Entry
import com.vk.lists.ListDataSet
import com.vk.lists.SimpleAdapter
import com.vk.navigation.FragmentActivityLauncher
import com.vk.newsfeed.InlineWriteBarHolderCallbackImpl
import com.vk.newsfeed.contracts.EntriesListView
import com.vk.newsfeed.holders.BaseNewsEntryHolder
import com.vk.newsfeed.holders.EntryPartHolder
import com.vk.newsfeed.holders.Html5Holder
import com.vk.newsfeed.holders.InlineWriteBarHolder
import com.vk.newsfeed.html5.Html5ViewPool
import com.vk.stickers.PauseAnimationScrollListener
import com.vtosters.lite.ui.posts.PostDisplayItem

/** Shows the rows of a list of entries; its observer hears each row made, bound and recycled. */
class PostDisplayItemsAdapter(items: ListDataSet<PostDisplayItem>) : SimpleAdapter<PostDisplayItem, RecyclerView.ViewHolder>(items) {

    private var holderCallback: BaseNewsEntryHolder.NewsEntryHolderCallback? = null
    private var view: EntriesListView? = null
    private var observer: RecyclerViewObserver? = null
    /**
     * Read only when a write-bar holder is created, so it has to be set before such rows appear.
     */
    private var writeBarCallback: InlineWriteBarHolderCallbackImpl? = null
    /** What the rows open screens from. */
    private var activityLauncher: FragmentActivityLauncher? = null
    /** Where the html5 blocks' web views come from. */
    private var html5ViewPool: Html5ViewPool? = null

    @Suppress("UNUSED_PARAMETER")
    fun setPauseAnimationScrollListener(listener: PauseAnimationScrollListener) {
    }

    fun setActivityLauncher(launcher: FragmentActivityLauncher) {
        activityLauncher = launcher
    }

    fun setHolderCallback(callback: BaseNewsEntryHolder.NewsEntryHolderCallback) {
        holderCallback = callback
    }

    fun setView(view: EntriesListView) {
        this.view = view
    }

    fun setRecyclerViewObserver(observer: RecyclerViewObserver) {
        this.observer = observer
    }

    fun setHtml5ViewPool(pool: Html5ViewPool) {
        html5ViewPool = pool
    }

    fun setInlineWriteBarCallback(callback: InlineWriteBarHolderCallbackImpl?) {
        writeBarCallback = callback
    }

    /**
     * Every row of an html5 entry gets HTML5_TYPE (100), whatever its own type. For example, a
     * write-bar item of an html5 entry still gets an Html5Holder and not an InlineWriteBarHolder.
     */
    override fun getItemViewType(position: Int): Int {
        // Positions come from the RecyclerView, so an item is expected there; a missing one
        // throws.
        val item = dataSet.getItem(position)!!
        return if (item.entry is Html5Entry) HTML5_TYPE else item.viewType
    }

    /**
     * Any type other than the write bar and html5 falls back to EntryPartHolder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder = when (viewType) {
            PostDisplayItem.TYPE_WRITE_BAR -> InlineWriteBarHolder(parent, writeBarCallback)
            HTML5_TYPE -> Html5Holder(parent)
            else -> EntryPartHolder(parent)
        }
        observer?.onViewHolderCreated(holder)
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = dataSet.getItem(position)!!
        (holder as? BaseNewsEntryHolder)?.bind(item, view, holderCallback)
        // The observer hears of every bind, including holders that are not BaseNewsEntryHolder and
        // so were not bound just above.
        observer?.onViewHolderBound(holder, item)
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        observer?.onViewRecycled(holder)
    }

    companion object {
        private const val HTML5_TYPE = 100
    }
}
