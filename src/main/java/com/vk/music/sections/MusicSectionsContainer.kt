/*
 * A view switches between a progress spinner, an error view and a pull-to-refresh list of music
 * sections, all driven by a MusicSectionsModel. The container subscribes to the model only while
 * attached to a window, and listener callbacks decide which child is shown. The nested
 * SectionsAdapter filters the model's sections and picks a holder by section type. A merge adapter
 * places a load-more footer after the sections, and scrolling near the end asks the model for
 * more. The companion factories choose compact or full layouts and the retry behaviour.
 */
package com.vk.music.sections

import android.annotation.SuppressLint
import android.content.Context
import android.content.res.Configuration
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ViewAnimator
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vk.core.ui.TabletUiHelper
import com.vk.core.ui.themes.MilkshakeHelper
import com.vk.core.util.Screen
import com.vk.dto.common.MusicVideoFile
import com.vk.dto.music.Section
import com.vk.music.list.decoration.SeparatorItemDecorator
import com.vk.music.model.v.MusicTrackModelNotificationCallback
import com.vk.music.sections.types.MusicFakeAudioSectionHeaderHolder
import com.vk.music.sections.types.MusicFakeAudioSectionHolder
import com.vk.music.sections.types.MusicSectionHolder
import com.vk.music.ui.common.MusicAdapter
import com.vk.music.ui.common.MusicViewHolder
import com.vk.music.ui.track.indication.PlayingTrackIndicationHelper
import com.vk.music.view.LastReachedScrollListener
import com.vk.music.view.adapters.ViewAdapter
import com.vk.music.view.holders.MusicSectionAudioSpecialHolder
import com.vtosters.lite.R
import com.vtosters.lite.ui.MusicErrorViewHelper
import me.grishka.appkit.utils.MergeRecyclerAdapter

@SuppressLint("ViewConstructor")
open class MusicSectionsContainer(context: Context, internal val model: MusicSectionsModel, private val compactMode: Boolean, showRetry: Boolean = false) : ViewAnimator(context), SwipeRefreshLayout.OnRefreshListener {
    private val recyclerView : RecyclerView
    private val adapter : SectionsAdapter
    private val refreshLayout : SwipeRefreshLayout
    private val tabletUiHelper : TabletUiHelper
    private val errorViewHelper : MusicErrorViewHelper
    private val progressView : View
    private val viewAdapter : ViewAdapter
    /**
     * Reports the currently indexed track only for fake_audio rows, so playback indication is
     * limited to those rows and other section types get null.
     */
    private val playingTrackHelper: PlayingTrackIndicationHelper<MusicSectionsContainer.SectionsAdapter>

    private val modelListener : MusicSectionsModel.Listener

    /**
     * Compact mode takes priority, so compact containers use the simple layout whether or not
     * Milkshake is enabled.
     */
    @LayoutRes
    private fun getSectionBlockLayoutId(): Int {
        return if (compactMode) {
            R.layout.music_section_simple
        } else if (MilkshakeHelper.isEnabled()) {
            R.layout.music_section_block_holder_milshake
        } else {
            R.layout.music_section_block_holder
        }
    }

    private val modelCallback = MusicTrackModelNotificationCallback()
    private var wasRestored: Boolean = false

    init {
        id = R.id.music_sections_container
        adapter = SectionsAdapter(model, getSectionBlockLayoutId(), compactMode, Screen.isTablet(context))

        playingTrackHelper = PlayingTrackIndicationHelper(model.getPlayerModel(), adapter, { i, holder ->
            val section = adapter.getItem(i)
            if (section.type === Section.Type.fake_audio)
                section.tracks?.get(section.trackIndex)
            else
                null
        })

        val layoutInflater = LayoutInflater.from(context)
        layoutInflater.inflate(R.layout.music_sections_content, this)

        // ViewAnimator sets hidden children to GONE, and with this flag off those children are
        // skipped when measuring, so only the shown child sets the size.
        measureAllChildren = false

        progressView = findViewById(R.id.progress)

        val errorViewBuilder = MusicErrorViewHelper.Builder(findViewById(R.id.music_section_error_view))

        // Only containers built with showRetry get the custom text for error 104, and the retry
        // button is hidden for that error.
        if (showRetry) {
            // Custom message for error type 104
            errorViewBuilder.setMessage(104, R.string.music_feed_error_retry)
            errorViewBuilder.setRetryVisible(104, false)
        }
        errorViewHelper = errorViewBuilder.build()
        errorViewHelper.setOnRetryClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Starts a new load and then switches to the spinner.
                showProgress()
            }
        })

        refreshLayout = findViewById(R.id.refresh_layout)
        refreshLayout.setColorSchemeResources(R.color.accent)
        refreshLayout.setOnRefreshListener(this)

        viewAdapter = ViewAdapter(layoutInflater, R.layout.search_load_more, -1)
        viewAdapter.setVisible(model.hasMore())

        recyclerView = findViewById<RecyclerView>(R.id.list)
        // Top and bottom padding are cleared, and the side padding stays as inflated.
        recyclerView.setPadding(recyclerView.paddingLeft, 0, recyclerView.paddingRight, 0)

        val layoutManager = LinearLayoutManager(context)

        val scrollListener = LastReachedScrollListener(layoutManager, 5)
        scrollListener.setListener(object : LastReachedScrollListener.Listener {
            override fun onLastReached() {
                // The footer may still be shown after the model runs out of pages, so this check
                // keeps extra load calls from being made.
                if (model.hasMore()) {
                    model.loadMore()
                }
            }
        })

        recyclerView.addOnScrollListener(scrollListener)

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                // While the list is dragging or settling, the parent is told not to steal the
                // touch stream, and it is released again once scrolling goes idle.
                parent?.requestDisallowInterceptTouchEvent(newState != RecyclerView.SCROLL_STATE_IDLE)
            }
        })

        recyclerView.addOnItemTouchListener(HorizontalScrollHelper())
        recyclerView.layoutManager = layoutManager
        recyclerView.setItemViewCacheSize(20)

        // Section rows come first and the load-more footer comes last, so positions below the
        // sections adapter's count are always sections.
        val adapter = MergeRecyclerAdapter()
        adapter.addAdapter(this.adapter)
        adapter.addAdapter(viewAdapter)

        recyclerView.adapter = adapter

        recyclerView.addItemDecoration(object : SeparatorItemDecorator(context) {
            override fun hasSeparator(position: Int): Boolean {
                // View types are Section.Type ordinals, so they can be compared directly. With 5
                // sections, position 4 returns false because the last row gets no separator, and
                // the four listed types never get one either.
                return position < this@MusicSectionsContainer.adapter.itemCount - 1
                        && (!(this@MusicSectionsContainer.adapter.getItemViewType(position) == Section.Type.audios_special.ordinal
                        || this@MusicSectionsContainer.adapter.getItemViewType(position) == Section.Type.artist.ordinal
                        || this@MusicSectionsContainer.adapter.getItemViewType(position) == Section.Type.fake_audio_header.ordinal
                        || this@MusicSectionsContainer.adapter.getItemViewType(position) == Section.Type.fake_audio.ordinal))
            }

            override fun hasDecoration(position: Int): Boolean {
                return if (MilkshakeHelper.isEnabled()) {
                    // This keeps decoration off the load-more footer, and outside Milkshake it
                    // also leaves out suggestions_smart rows.
                    position < this@MusicSectionsContainer.adapter.itemCount
                } else {
                    position < this@MusicSectionsContainer.adapter.itemCount && this@MusicSectionsContainer.adapter.getItemViewType(position) != Section.Type.suggestions_smart.ordinal
                }
            }
        })

        tabletUiHelper = TabletUiHelper(recyclerView)

        modelListener = object : MusicSectionsModel.Listener {
            override fun onSectionsLoaded(model: MusicSectionsModel) {
                // A full reload replaces the whole list, so the view returns to the first row
                // before the new data is bound.
                scrollToTop()
                this@MusicSectionsContainer.adapter.setSections(model.getSections())
                viewAdapter.setVisible(model.hasMore())
                updateDisplayedChild()
            }

            override fun onSectionsLoadingFailed(model: MusicSectionsModel, e: VKApiExecutionException) {
                if (refreshLayout.isRefreshing) {
                    refreshLayout.isRefreshing = false
                }

                // An error view is shown only when nothing was ever loaded, so a failed refresh
                // keeps the existing list on screen.
                if (model.getSections() == null) {
                    displayedChild = indexOfChild(errorViewHelper.getView())
                    errorViewHelper.showError(e)
                }
            }

            override fun onMoreSectionsLoaded(model: MusicSectionsModel) {
                this@MusicSectionsContainer.adapter.appendSections(model.getSections())
                viewAdapter.setVisible(model.hasMore())
            }

            override fun onMoreSectionsLoadingFailed(model: MusicSectionsModel, e: VKApiExecutionException) {

            }
        }

    }

    /**
     * With no sections and a stored error, the error view is shown. With no sections and no error,
     * a load starts and the current child stays. When sections exist, the list is shown and any
     * refresh spinner is stopped.
     */
    private fun updateDisplayedChild() {
        if (model.getSections() == null) {
            if (model.getError() != null) {
                displayedChild = indexOfChild(errorViewHelper.getView())
            } else {
                model.load()
            }
        } else {
            displayedChild = indexOfChild(refreshLayout)

            if (refreshLayout.isRefreshing) {
                refreshLayout.isRefreshing = false
            }
        }
    }

    /**
     * The list is emptied and the spinner shown before the refresh, so stale rows are not visible
     * while the reload runs.
     */
    fun reset() {
        adapter.setSections(emptyList())
        displayedChild = indexOfChild(progressView)
        model.refresh()
    }

    private fun showProgress() {
        model.load()
        displayedChild = indexOfChild(progressView)
    }

    fun scrollToTop() {
        recyclerView.scrollToPosition(0)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()

        // Listeners are added here and removed in onDetachedFromWindow, so a detached container
        // gets no model callbacks. updateDisplayedChild then catches up on any change made while
        // it was detached.
        model.addListener(modelListener)
        model.getTrackModel().addListener(modelCallback)
        playingTrackHelper.register()

        updateDisplayedChild()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        tabletUiHelper.update()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        playingTrackHelper.unregister()
        model.removeListener(modelListener)
        model.getTrackModel().removeListener(modelCallback)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent?): Boolean {
        // This runs for touches passing through the container. It only notifies the model and
        // returns the default result, so it does not change touch handling.
        model.onUserInteraction()

        return super.onInterceptTouchEvent(ev)
    }

    override fun onRefresh() {
        model.refresh()
    }

    override fun onRestoreInstanceState(state: Parcelable?) {
        super.onRestoreInstanceState(state)

        // The flag makes the next onVisibilityChanged to VISIBLE reload from scratch.
        wasRestored = true
    }

    override fun onVisibilityChanged(changedView: View?, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        if (wasRestored && visibility == View.VISIBLE) {
            // Clearing the flag first limits this to one reset per restore.
            wasRestored = false
            reset()
        }
    }

    private class SectionsAdapter(private val model: MusicSectionsModel, @LayoutRes private val layoutRes: Int, compact: Boolean, private val showArtists: Boolean) : MusicAdapter<Section, MusicViewHolder<Section>>() {
        /**
         * One pool is handed to every generic MusicSectionHolder created by this adapter, so they
         * all share it.
         */
        private val recycledViewPool = RecyclerView.RecycledViewPool()
        private var sections : List<Section>
        private val compact: Boolean

        init {
            this.sections = ArrayList()
            this.compact = compact
            // A null section list from the model becomes an empty list, so the adapter starts with
            // zero rows instead of failing.
            setSections(model.getSections())
        }

        // Drops unknown sections, artists unless shown, and sections with non-music videos
        private fun filterSections(sections: List<Section>?): List<Section> {
            // A null input yields an empty list. distinct() removes equal sections after the other
            // filters have run.
            return sections
                    ?.filter { showArtists || it.type != Section.Type.artist }
                    ?.filter { it.type != Section.Type.unknown }
                    ?.filter { it.videos?.filter { it !is MusicVideoFile }.isNullOrEmpty() }
                    ?.distinct()
                    ?: emptyList()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MusicViewHolder<Section> {
            // The int view type is mapped back to a Section.Type so that the three special types
            // get their own holders. Every other type falls through to the generic holder, which
            // receives the raw view type.
            val type = MusicSectionHolder.typeOf(viewType)
            return when (type) {
                Section.Type.audios_special -> MusicSectionAudioSpecialHolder(parent, model)
                Section.Type.fake_audio -> MusicFakeAudioSectionHolder(parent, model)
                Section.Type.fake_audio_header -> MusicFakeAudioSectionHeaderHolder(parent, compact)
                else -> MusicSectionHolder(parent, viewType, layoutRes, model, recycledViewPool)
            }
        }

        override fun onBindViewHolder(holder: MusicViewHolder<Section>, position: Int) {
            holder.bind(sections[position], position)
        }

        override fun getItemCount(): Int {return sections.size
        }

        override fun getItemViewType(position: Int): Int {
            return sections[position].type.ordinal
        }

        override fun getItem(position: Int): Section {
            return sections[position]
        }

        /**
         * The argument is treated as the complete list, not just the new items. With 10 rows shown
         * and 15 after filtering, rows 10 to 14 are reported as inserted.
         */
        fun appendSections(sections: List<Section>?) {
            val filtered = filterSections(sections)
            // An empty filtered result leaves the current rows untouched instead of clearing them.
            if (filtered.isEmpty()) return
            val from = this.sections.size
            this.sections = filtered
            notifyItemRangeInserted(from, this.sections.size - from)
        }

        fun setSections(sections: List<Section>?) {
            this.sections = filterSections(sections)
            notifyDataSetChanged()
        }
    }

    companion object {

        fun createDefault(context: Context, model: MusicSectionsModel): MusicSectionsContainer {
            // The default container turns on the custom error-104 message and hides retry for that
            // error.
            return MusicSectionsContainer(context, model, compactMode = false, showRetry = true)
        }

        /**
         * The annotation exposes this factory as a static method to Java callers, and it returns
         * the recommended subclass in non-compact mode.
         */
        @JvmStatic
        fun createRecommended(context: Context, model: MusicSectionsModel): MusicSectionsContainer {
            return RecommendedMusicSectionsContainer(context, model, false)
        }

        fun createCompact(context: Context, model: MusicSectionsModel): MusicSectionsContainer {
            // Compact mode selects the simple section layout and is also passed to fake-audio
            // header holders.
            return MusicSectionsContainer(context, model, compactMode = true)
        }

    }

}
