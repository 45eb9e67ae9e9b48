/*
 * Shows a paginated RecyclerView of news entries for a presenter of type P, which is created
 * lazily and supplies the adapter's item list. onCreateView inflates the layout and sets up the
 * layout manager, adapter, card decorator, sticker keyboard popup and inline write bar.
 * onViewCreated then builds the video autoplay helper, HTML5 state controller, post-time checker
 * and visibility tracker, and calls presenter.init last. Scroll events go from ScrollListenerImpl
 * into onScrolledInternal and the presenter, while RecyclerObserverImpl keeps weak lists of poster
 * and write-bar holders that the rotation and scroll callbacks walk. Taps go through openEntry,
 * which picks a screen by entry type or fave content before falling back to the generic post
 * screen, and lifecycle callbacks pause, resume and release all these helpers.
 */
package com.vk.newsfeed

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Rect
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import androidx.annotation.CallSuper
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import shared.models.fave.items.Favable
import com.google.android.material.appbar.AppBarLayout
import com.vk.articles.ArticleFragment
import com.vk.articles.preload.WebCacheRecyclerViewHelper
import com.vk.bridges.AuthBridge
import com.vk.bridges.PostsBridge
import com.vk.common.links.LinkUtils
import com.vk.common.links.openNarrative
import com.vk.common.links.openPostComment
import com.vk.common.links.openTopic
import com.vk.common.links.openVideo
import com.vk.common.view.scroll.CommonScrollListener
import com.vk.core.dialogs.actionspopup.ActionsPopup
import com.vk.core.extensions.isFinishingOrDestroyed
import com.vk.core.fragments.BaseFragment
import com.vk.core.fragments.FragmentImpl
import com.vk.core.ui.CardItemDecorator
import com.vk.core.util.KeyboardUtils
import com.vk.core.util.Screen
import com.vk.core.vc.KeyboardController
import com.vk.core.vc.KeyboardController.KeyboardListener
import com.vk.discover.DiscoverFragment.DiscoverHolder
import com.vk.dto.attachments.SnippetAttachment
import com.vk.dto.common.Good
import com.vk.dto.narratives.Narrative
import com.vk.dto.newsfeed.entries.FaveEntry
import com.vk.dto.newsfeed.entries.Html5Entry
import com.vk.dto.newsfeed.entries.NewsEntry
import com.vk.dto.newsfeed.entries.Post
import com.vk.extensions.applyCardItemDecorator
import com.vk.extensions.findViewOrNull
import com.vk.extensions.getNavigationDelegate
import com.vk.extensions.isDoubleClick
import com.vk.fave.FaveReporter
import com.vk.im.ui.utils.recyclerview.GrowingRecycledViewPool
import com.vk.libvideo.autoplay.AutoPlay
import com.vk.libvideo.autoplay.AutoPlayProvider
import com.vk.libvideo.autoplay.VideoRecyclerViewHelper
import com.vk.lists.PaginatedRecyclerAdapter
import com.vk.lists.PaginationHelper
import com.vk.lists.RecyclerPaginatedView
import com.vk.lists.SimpleAdapter
import com.vk.lists.buildFor
import com.vk.log.L
import com.vk.music.common.Music
import com.vk.music.player.PlayerModel
import com.vk.music.podcasts.episode.PodcastEpisodeFragment
import com.vk.navigation.FragmentActivityLauncher
import com.vk.navigation.NavigatorKeys
import com.vk.navigation.VKNavigationDelegateProvider
import com.vk.navigation.autoplay.FragmentWithAutoPlay
import com.vk.newsfeed.adapters.PostDisplayItemsAdapter
import com.vk.newsfeed.adapters.RecyclerViewObserver
import com.vk.newsfeed.contracts.EntriesListContract
import com.vk.newsfeed.contracts.EntriesListView
import com.vk.newsfeed.controllers.PostsController
import com.vk.newsfeed.holders.BaseNewsEntryHolder
import com.vk.newsfeed.holders.Html5Holder
import com.vk.newsfeed.holders.InlineWriteBarHolder
import com.vk.newsfeed.holders.poster.PosterHolder
import com.vk.newsfeed.html5.Html5StateController
import com.vk.newsfeed.html5.Html5ViewPool
import com.vk.stickers.PauseAnimationScrollListener
import com.vk.stickers.StickersView
import com.vk.stickers.keyboard.KeyboardPopup
import com.vk.stories.StoriesController
import com.vk.stories.holders.StoriesBlockHolder
import com.vk.utils.sensors.RotationSensorEventProvider
import com.vk.utils.sensors.RotationSensorListener
import com.vtosters.lite.R
import com.vtosters.lite.ViewUtils
import com.vtosters.lite.api.newsfeed.NewsfeedIgnoreItem
import com.vtosters.lite.attachments.ArticleAttachment
import com.vtosters.lite.attachments.MarketAttachment
import com.vtosters.lite.attachments.PodcastAttachment
import com.vtosters.lite.attachments.VideoAttachment
import com.vtosters.lite.data.Analytics
import com.vtosters.lite.data.PostInteract
import com.vtosters.lite.fragments.market.GoodFragment
import com.vtosters.lite.toolbar.ToolbarHelper
import com.vtosters.lite.ui.posts.PostDisplayContext
import com.vtosters.lite.ui.posts.PostDisplayItem
import io.reactivex.disposables.Disposable
import java.lang.ref.WeakReference
import java.util.ArrayList
import me.grishka.appkit.preloading.RecyclerToListViewScrollListener
import me.grishka.appkit.utils.MergeRecyclerAdapter
import me.grishka.appkit.views.UsableRecyclerView

/**
 * BaseFragment для отображения списка новостных записей.
 */
abstract class EntriesListFragment<P : EntriesListContract> : BaseFragment(), EntriesListView,
        FragmentWithAutoPlay {

    /* Models */
    private val playerModel: PlayerModel = Music.musicRestrictionBridge.models().playerModel()

    /* Presenter */
    private val presenterLazy = lazy { createPresenter() }

    /* Views */
    private var toolbar: Toolbar? = null
    /**
     * Set in onCreateView and cleared in onDestroyView. Every accessor that reads it falls back to
     * 0, null or a no-op while it is null, so calls made outside the view's lifetime do nothing.
     */
    private var paginatedView: RecyclerPaginatedView? = null

    /**
     * Mirrors the flag passed to setHasOptionsMenu, so updateToolbarMenu knows whether to inflate
     * a menu into the toolbar after clearing it.
     */
    private var hasOptionsMenu = false
    /**
     * Layout inflated by onCreateItemView. setLayoutIdList and setLayoutIdGrid replace it, so they
     * only take effect if called before onCreateView.
     */
    private var layoutId = 2131559383
    /**
     * Built in onCreateView and rebuilt on every configuration change. setShadowOnScroll pushes
     * the current shadow flag into whichever instance is current.
     */
    private var cardItemDecorator: CardItemDecorator? = null
    /**
     * The RecyclerView's own animator, saved in onCreateView just before the view's animator is
     * set to null, so that setItemAnimationsEnabled(true) can put it back.
     */
    private var itemAnimator: RecyclerView.ItemAnimator? = null
    /**
     * One-shot callback. The wrapper built in setOnResumeCallback clears this field after running,
     * so a second onResume does not run it again.
     */
    private var onResumeCallback: (() -> Unit)? = null
    /**
     * Created in onViewCreated only outside tab mode. In tab mode onTabShown creates a fresh one
     * and onTabHidden drops it.
     */
    private var postTimeChecker: PostTimeChecker? = null
    private var visibilityTracker: RecyclerHolderVisibilityTracker? = null
    private var videoHelper: VideoRecyclerViewHelper? = null
    /**
     * Reported through getCurrentPosition, which AutoPlayProviderImpl gives to the video helper as
     * the focused position.
     */
    private var currentPosition: Int = 0
    /**
     * Present only when the inflated layout contains the discover container. ScrollListenerImpl
     * toggles its shadow.
     */
    private var discoverHolder: DiscoverHolder? = null

    /**
     * One pool shared by the adapter and the HTML5 state controller. onHtml5Entry preloads entries
     * into it and clearHtml5Pool empties it.
     */
    private val html5ViewPool = Html5ViewPool()

    /* Post display */
    private val postDisplayContext: PostDisplayContext =
            PostDisplayContext.PostDisplayContextBuilder().apply { configure() }.build()

    /* Others */
    private val pauseAnimationScrollListener: PauseAnimationScrollListener = PauseAnimationScrollListener()
    private var recyclerListViewScrollListener: RecyclerToListViewScrollListener? = null
    /**
     * Created in onCreateView. It receives back presses, activity results, keyboard show and hide
     * events and scroll-state changes, and it is collapsed and reset when the fragment becomes
     * invisible.
     */
    private var inlineWriteBarCallback: InlineWriteBarHolderCallbackImpl? = null
    /**
     * Registered with the rotation sensor in onResume and unregistered in onPause, so poster
     * holders get rotation only while the fragment is resumed.
     */
    private val rotationListener: RotationListenerImpl = RotationListenerImpl()
    /**
     * Initializing this property reads presenter. createPresenter therefore runs while this base
     * class is being constructed, before any subclass property initializers have run, so a
     * subclass's createPresenter must not depend on its own fields.
     */
    private val adapter: PostDisplayItemsAdapter = PostDisplayItemsAdapter(presenter.getItems()).apply {
        // The options button on any entry holder opens the actions popup for that entry.
        setHolderCallback(object : BaseNewsEntryHolder.NewsEntryHolderCallback {
            override fun onOptionsClick(anchor: View, entry: NewsEntry) {
                showItemOptions(anchor, entry)
            }
        })

        setView(this@EntriesListFragment)
        setPauseAnimationScrollListener(pauseAnimationScrollListener)
        setActivityLauncher(FragmentActivityLauncher.from(this@EntriesListFragment))
        // Lets the adapter report holder creation, binding and recycling, which feeds the weak
        // holder lists and the HTML5 and stories controllers.
        setRecyclerViewObserver(RecyclerObserverImpl())
        setHtml5ViewPool(html5ViewPool)
    }

    // sticker stuff
    private var stickersView: StickersView? = null
    private var keyboardPopup: KeyboardPopup? = null
    private var anchorView: View? = null
    /**
     * Looked up under the recycler's root view in onCreateView. scrollToPositionAndOffset
     * collapses it before scrolling.
     */
    private var appBarLayout: AppBarLayout? = null
    /**
     * Reused buffer for getLocationOnScreen: index 0 receives x and index 1 receives y.
     */
    private val locationOnScreen = intArrayOf(0, 0)
    /**
     * Weak references, so the list does not keep recycled holders alive. RecyclerObserverImpl adds
     * and removes entries, and get() may still return null for a collected holder.
     */
    private val inlineWriteBarHolders = ArrayList<WeakReference<InlineWriteBarHolder>>()
    /**
     * Filled by RecyclerObserverImpl when poster holders are created. The scroll and rotation
     * callbacks forward events to every holder that is still alive.
     */
    private val posterHolders = ArrayList<WeakReference<PosterHolder>>()
    private val keyboardListener = KeyboardListenerImpl()
    private val autoPlayProvider = AutoPlayProviderImpl()
    private val scrollListener = ScrollListenerImpl()
    private var html5StateController: Html5StateController? = null
    private var storiesBlocksEventController: StoriesBlocksEventController? = null
    private var actionsPopup: ActionsPopup? = null

    /**
     * Read once from arguments, on first use. Missing arguments or a missing key give false, which
     * turns off the discover shadow logic in ScrollListenerImpl.
     */
    private val isShadowOnScrollEnabled: Boolean by lazy {
        arguments?.getBoolean("shadow_on_scroll") == true
    }

    /**
     * Kept separately from the decorator so the shadow state can be applied again to the new
     * decorator built on configuration change.
     */
    private var isShadowOnScroll = true

    /**
     * The first read creates the presenter through createPresenter. Later reads return the same
     * instance.
     */
    protected val presenter: P
        get() = presenterLazy.value

    protected val recyclerView: RecyclerView?
        get() = paginatedView?.recyclerView

    /**
     * Read from arguments on every access. It is false when there are no arguments, and when true
     * the post-time checker is not created in onViewCreated.
     */
    protected val isTabMode: Boolean
        get() = arguments?.getBoolean("tab_mode") == true

    /**
     * Returns true on every path, so openEntry stops here even when there is no activity or when
     * converting to an article yields null.
     */
    private fun openAttachmentSnippet(attachment: SnippetAttachment): Boolean {
        val activity = activity ?: return true
        if (attachment.articleInfo != null) {
            attachment.toArticle()?.let {
                ArticleFragment.open(activity, it)
            }
        } else {
            LinkUtils.openLink(activity, attachment.link.getUrl(), attachment.referrer, attachment.link.getParams())
        }
        return true
    }

    /**
     * An unavailable narrative still counts as handled and returns true, so tapping it opens
     * nothing at all.
     */
    private fun openNarrative(narrative: Narrative): Boolean {
        if (!narrative.isAvailable()) {
            return true
        }
        val activity = activity ?: return true
        openNarrative(activity, narrative, StoriesController.SourceType.FAVE)
        return true
    }

    private fun openArticleAttachment(attachment: ArticleAttachment): Boolean {
        activity?.let { context ->
            ArticleFragment.openArticle(context, attachment.getArticle(), false)
        }
        return true
    }

    /**
     * Navigates from the fragment itself, so unlike the other openers it does not need an attached
     * activity.
     */
    private fun openPodcastAttachment(attachment: PodcastAttachment): Boolean {
        PodcastEpisodeFragment.Builder(attachment.getEpisode().ownerId, attachment.getEpisode().trackId).apply {
            setRef(presenter.getReferrer())
            setAccessKey(attachment.getEpisode().accessKey)
        }.navigateFrom(this)
        return true
    }

    private fun openVideoAttachment(attachment: VideoAttachment): Boolean {
        val activity = activity ?: return true
        openVideo(activity, attachment.video, getRef())
        return true
    }

    /**
     * Dispatches on the target type string. Only an unrecognized type returns false, which lets
     * openEntry fall through to the generic post screen. Each recognized branch returns true even
     * when the activity is missing.
     */
    private fun openPost(post: Post): Boolean {
        return when (post.getTargetType()) {
            "market" -> {
                val activity = activity ?: return true
                // The source is the global value held by MarketAttachment, which onAttach resets
                // to wall.
                GoodFragment.Builder(MarketAttachment.getSource(), post.getOwnerId(), post.getPostId())
                        .open(activity)
                true
            }
            "post" -> {
                PostsBridge.postsBridge().forEntry(post).apply {
                    setRef(presenter.getReferrer(), trackCode())
                }.navigateFrom(this)
                // Only the "post" branch reports an open interaction. The other branches just
                // navigate.
                PostInteract.create(post, presenter.getReferrer())?.report(PostInteract.Type.open)
                true
            }
            "reply" -> {
                val activity = activity ?: return true
                // The comment thread id is owner and parent post joined with an underscore; for
                // example, owner -5 and parent 10 give "-5_10".
                openPostComment(activity, "${post.getOwnerId()}_${post.getParentPostId()}",
                        post.getPostId().toString(), null)
                true
            }
            "topic" -> {
                val activity = activity ?: return true
                // The owner id is passed as its absolute value. The page offset rounds the comment
                // index down to a multiple of 20; for example, index 47 gives 47 - 7 = 40.
                openTopic(activity, Math.abs(post.getOwnerId()), post.getPostId(),
                        post.getCommentIndex() - post.getCommentIndex() % 20, null)
                true
            }
            else -> false
        }
    }

    private fun openGood(good: Good): Boolean {
        // Uses the fave source only when the referrer is exactly "fave". Any other value,
        // including null, gives wall.
        val source = when (getRef()) {
            "fave" -> GoodFragment.Builder.Source.fave
            else -> GoodFragment.Builder.Source.wall
        }
        GoodFragment.Builder(source, good).navigateFrom(this)
        return true
    }

    private fun trackCode(): String? {
        return arguments?.getString(NavigatorKeys.TRACK_CODE)
    }

    /**
     * Clears the toolbar menu first so repeated calls do not stack items. Any error is logged and
     * swallowed, including the !! failing when no activity is attached.
     */
    private fun updateToolbarMenu() {
        try {
            val toolbar = toolbar ?: return
            toolbar.menu.clear()
            if (!hasOptionsMenu) {
                return
            }
            val menu = toolbar.menu
            onCreateOptionsMenu(menu, activity?.menuInflater!!)
        } catch (t: Throwable) {
            L.error(t)
        }
    }

    /**
     * Refreshes the post-time debug overlay 100 ms later instead of right away.
     */
    private fun updateViewPostTimeDebugOverlayDelayed() {
        runDelayed({
            postTimeChecker?.updateDebugOverlay()
        }, 100L)
    }

    /**
     * Finds where this fragment's items start inside a merge adapter, unwrapping a paginated
     * adapter first. Returns 0 when there is no adapter, when it is neither kind, or when the
     * offset lookup gives null.
     */
    override fun getAdapterOffset(): Int {
        return when (val adapter = recyclerView?.adapter) {
            is PaginatedRecyclerAdapter<*> -> adapter.wrappedAdapter as? MergeRecyclerAdapter
            is MergeRecyclerAdapter -> adapter
            else -> null
        }?.getAdapterOffset(adapter) ?: 0
    }

    /**
     * Uses the first attached child, which may be only partly on screen. Returns null when that
     * child's holder is not a news entry holder.
     */
    override fun getVisibleNewsEntry(): NewsEntry? {
        return paginatedView?.recyclerView?.run {
            getChildAt(0)
                    ?.let { getChildViewHolder(it) }
                    ?.let { it as? BaseNewsEntryHolder }
                    ?.getItem()
        }
    }

    override fun getItemCount(): Int {
        return adapter.itemCount
    }

    /**
     * Returns 0 only when there is no view or the layout manager is not linear. An empty list
     * yields RecyclerView's own no-position value.
     */
    override fun getLastVisiblePosition(): Int {
        return paginatedView
                ?.recyclerView?.run {
                    (layoutManager as? LinearLayoutManager)?.run {
                        findLastVisibleItemPosition()
                    }
                } ?: 0
    }

    @CallSuper
    override fun onPostTimeAnalyticsCheck() {
        postTimeChecker?.check()
        visibilityTracker?.check()
        Analytics.instance().viewPostTime.run {
            if (isEnabled()) {
                updateViewPostTimeDebugOverlayDelayed()
            }
        }
    }

    /**
     * Gives the top pixel of the first completely visible item. If none is completely visible, no
     * view is found for that position and the result is 0.
     */
    override fun getFirstVisibleOffset(): Int {
        return paginatedView
                ?.recyclerView?.run {
                    (layoutManager as? LinearLayoutManager)
                            ?.findViewByPosition(getFirstCompletelyVisiblePosition())
                            ?.run {
                                top
                            }
                } ?: 0
    }

    override fun getFirstVisiblePosition(): Int {
        return paginatedView
                ?.recyclerView?.run {
                    (layoutManager as? LinearLayoutManager)?.run {
                        findFirstVisibleItemPosition()
                    }
                } ?: 0
    }

    /**
     * True only while the video helper's current autoplay is playing. It is false when there is no
     * helper or no current autoplay.
     */
    override fun isAutoPlayActive(): Boolean {
        return videoHelper?.getCurrentAutoPlay()?.run {
            isPlaying()
        } ?: false
    }

    override fun isFragmentVisible(): Boolean {
        return !isHidden && !isPaused()
    }

    override fun clearHtml5Pool() {
        html5ViewPool.clear()
    }

    override fun pauseHtml5() {
        html5StateController?.pause()
    }

    /**
     * Collapses and resets the inline write bar and dismisses any open actions popup, so none of
     * them stays open while the fragment is not visible.
     */
    override fun onInvisible() {
        super.onInvisible()
        inlineWriteBarCallback?.collapse()
        inlineWriteBarCallback?.reset()

        actionsPopup?.dismiss()
        actionsPopup = null
    }

    override fun onPauseAutoPlay() {
        videoHelper?.pause()
        html5StateController?.pauseAutoPlay()
    }

    /**
     * Defaults to null. Subclasses return a factory that builds a decorator for the recycler;
     * applyCardItemDecorator uses it in onCreateView and after configuration changes.
     */
    protected open fun createItemDecorator(): ((RecyclerView, Boolean) -> CardItemDecorator)? {
        return null
    }

    /**
     * Must be called before onCreateView to change the inflated layout.
     */
    protected fun setLayoutIdList() {
        layoutId = 2131559384
    }

    /**
     * Возвращает текущую позицию
     */
    open fun getCurrentPosition(): Int {
        return currentPosition
    }

    /**
     * Возвращает VideoRecyclerViewHelper
     */
    protected fun getVideoHelper() = videoHelper

    /**
     * Возвращает ItemDecorator, если он был создан ранее
     */
    protected fun getItemDecorator() = cardItemDecorator

    /**
     * Возвращает адаптер для вывода новостей
     */
    protected fun getDisplayItemsAdapter(): PostDisplayItemsAdapter {
        return adapter
    }

    protected fun getHtml5ViewPool(): Html5ViewPool {
        return html5ViewPool
    }

    /**
     * Возвращает PlayerModel
     */
    protected fun getPlayerModel(): PlayerModel = playerModel

    /**
     * Возвращает RecyclerPaginatedView
     */
    protected fun getPaginatedView(): RecyclerPaginatedView? = paginatedView

    /**
     * Возвращает Toolbar
     */
    protected fun getToolbar(): Toolbar? = toolbar

    /**
     * Возвращает коллекцию разметок InlineWriteBar
     */
    fun getInlineWriteBarHolders(): ArrayList<WeakReference<InlineWriteBarHolder>> = inlineWriteBarHolders

    /**
     * Метод, для создания layout
     */
    protected open fun onCreateItemView(inflater: LayoutInflater, container: ViewGroup?): View {
        // Inflates without attaching to the container. The fragment framework adds the returned
        // view itself.
        return inflater.inflate(layoutId, container, false)
    }

    /**
     * Requires paginatedView, so it may only be called between onCreateView and onDestroyView;
     * otherwise the !! throws.
     */
    override fun createPaginationHelper(builder: PaginationHelper.Builder): PaginationHelper {
        return builder.buildFor(paginatedView!!)
    }

    /**
     * Runs on every scroll event. The debug overlay is refreshed only when the list sits at its
     * very top and this event had no vertical movement, such as the event sent after a layout.
     */
    open fun onScrolledInternal(dx: Int, dy: Int) {
        val recyclerView = paginatedView?.recyclerView ?: return

        recyclerListViewScrollListener?.onScrolled(recyclerView, dx, dy)
        postTimeChecker?.run {
            check()

            Analytics.instance().viewPostTime.run {
                if (isEnabled() && dy == 0 && recyclerView.computeVerticalScrollOffset() == 0) {
                    updateViewPostTimeDebugOverlayDelayed()
                }
            }
        }

        visibilityTracker?.check()

        // Indexes with getOrNull, so a list that shrinks during the loop does not throw, and
        // cleared references are skipped.
        for (index in 0 until posterHolders.size) {
            posterHolders.getOrNull(index)?.get()?.onScrolled(dx, dy)
        }
    }

    /**
     * Computes bounds covering the whole entry that the view belongs to, because one entry can
     * span several adjacent holders. A view whose holder is not an entry holder just gets its own
     * bounds.
     */
    override fun getItemRectInList(view: View, out: Rect) {
        val recyclerView = paginatedView?.recyclerView ?: return
        val holder = recyclerView.getChildViewHolder(view)

        if (holder !is BaseNewsEntryHolder) {
            out.set(view.left, view.top, view.right, view.bottom)
            return
        }

        out.left = view.left
        out.right = view.right

        val itemToFind = holder.getNewsEntry()
        // top marks that the entry's first child was found. bottom marks that its end is still
        // being searched for.
        var top = false
        var bottom = false
        for (i in 0 until recyclerView.childCount) {
            val child = recyclerView.getChildAt(i) ?: break
            val otherHolder = recyclerView.getChildViewHolder(child)
            if (otherHolder !is BaseNewsEntryHolder) {
                continue
            }

            val otherItem = otherHolder.getNewsEntry() ?: continue

            // Example: for children A, B, B, C and a view from entry B, child 1 sets top, child 2
            // changes nothing, and child 3 ends the entry with child 2's bottom. If the view's
            // entry is null it never matches, so out.top and out.bottom are left as passed in.
            if (!top && itemToFind == otherItem) {
                out.top = child.top
                top = true
                bottom = true
            } else if (bottom && itemToFind != otherItem) {
                out.bottom = recyclerView.getChildAt(i - 1).bottom
                bottom = false
                break
            }
        }

        // The entry was still running at the last attached child, so its bottom is clipped to the
        // recycler's height.
        if (bottom) {
            out.bottom = recyclerView.height
        }
    }

    /**
     * The selected action goes to the presenter, then the popup is dismissed. Both the selection
     * and the dismiss listener clear actionsPopup, so onInvisible never dismisses a popup that is
     * already closed.
     */
    open fun showItemOptions(anchor: View, entry: NewsEntry) {
        actionsPopup = NewsEntryActionsMenuBuilder(entry).apply {
            setShowFaveAction(presenter.isFaveActionShown())
            setEntryActionsEnabled(presenter.isEntryActionsEnabled(entry))
            setShowIgnoreAction(presenter.isIgnoreActionShown())
            setActionListener(object : NewsEntryActionListener {
                override fun onActionSelected(popupController: ActionsPopup?, action: Int) {
                    presenter.onItemAction(this@EntriesListFragment, action, entry)
                    popupController?.dismiss()
                    actionsPopup = null
                }
            })
        }.build(anchor).apply {
            show()
        }

        actionsPopup?.setOnDismissListener {
            actionsPopup = null
        }
    }

    /**
     * Only a UsableRecyclerView accepts list-style scroll listeners. With any other recycler the
     * listener is silently not added.
     */
    open fun addScrollListenerCompat(listener: AbsListView.OnScrollListener) {
        (paginatedView?.recyclerView as? UsableRecyclerView)?.a(listener)
    }

    override fun attachWebCacheHelper(helper: WebCacheRecyclerViewHelper) {
        paginatedView?.recyclerView?.apply {
            helper.attach(this)
        }
    }

    override fun onHtml5Entry(entry: Html5Entry) {
        html5ViewPool.preload(entry)
    }

    override fun addDisposable(disposable: Disposable) {
        disposeOnDestroy(disposable)
    }

    /**
     * After 100 ms, animations are switched off and block runs once the current animator reports
     * that it has finished. With no animator, block runs at once.
     */
    override fun disableItemAnimations(block: () -> Unit) {
        val recyclerView = paginatedView?.recyclerView
        val animator = recyclerView?.itemAnimator

        runDelayed({
            setItemAnimationsEnabled(false)
            if (animator != null) {
                animator.isRunning { block() }
            } else {
                block()
            }
        }, 100L)
    }

    override fun postDelayed(block: () -> Unit, delayMs: Long) {
        runDelayed(block, delayMs)
    }

    /**
     * Does nothing if the activity is finishing or destroyed. The app bar is collapsed without
     * animation first, and the scroll is posted so it measures the recycler after that change.
     */
    override fun scrollToPositionAndOffset(position: Int, offset: Int) {
        if (activity?.isFinishingOrDestroyed() == true) {
            return
        }
        appBarLayout?.setExpanded(false, false)
        recyclerView?.post {
            recyclerView?.getLocationOnScreen(locationOnScreen)
            // last() of the two-element buffer is the y coordinate, which is the recycler's top on
            // screen.
            val recyclerTop = locationOnScreen.last()

            val layoutManager = recyclerView?.layoutManager as? LinearLayoutManager
            val bottom = anchorView?.bottom ?: Screen.height()
            val kbHeight = KeyboardController.getKeyboardHeight()
            // Places the item's top edge offset pixels above the keyboard. For example, anchor
            // bottom 2000, keyboard 800, offset 300 and recycler top 200 give 700, which is screen
            // y 900, or 300 px above the keyboard top at 1200.
            layoutManager?.scrollToPositionWithOffset(position, bottom - kbHeight - offset - recyclerTop)
        }
    }

    override fun detachWebCacheHelper(helper: WebCacheRecyclerViewHelper) {
        paginatedView?.recyclerView?.apply {
            helper.detach(this)
        }
    }

    /**
     * Whatever this returns is what onCreateView sets on the paginated view, so subclasses can
     * substitute their own adapter.
     */
    open fun getSimpleAdapter(): SimpleAdapter<*, RecyclerView.ViewHolder> {
        return adapter
    }

    override fun scrollToPositionWithOffset(position: Int, offset: Int) {
        (paginatedView?.recyclerView?.layoutManager as? LinearLayoutManager)
                ?.scrollToPositionWithOffset(position, offset)
    }

    override fun openNewsfeedIgnore(entry: NewsEntry) {
        // Entries that NewsfeedIgnoreItem rejects are left alone. An accepted entry is ignored
        // only while an activity is attached.
        if (NewsfeedIgnoreItem.canIgnore(entry)) {
            activity?.let {
                PostsController.ignoreEntry(it, entry, presenter.getReferrer())
            }
        }
    }

    protected abstract fun createPresenter(): P

    override fun onPostTimeEntryShown(entry: NewsEntry) {
        postTimeChecker?.onEntryShown(entry, System.currentTimeMillis())
    }

    /**
     * Keeps at most one pending callback. A second call before the first has run is dropped with a
     * warning. If the fragment is already resumed the callback runs at once; otherwise it runs on
     * the next onResume.
     */
    override fun setOnResumeCallback(callback: () -> Unit) {
        if (onResumeCallback == null) {
            onResumeCallback = {
                callback.invoke()
                onResumeCallback = null
            }

            if (isResumed) {
                onResumeCallback?.invoke()
            }
        } else {
            L.warning("You're trying to overwrite the callback before it was invoked! Fix it or switch to a collection")
        }
    }

    override fun getPostDisplayContext(): PostDisplayContext {
        return postDisplayContext
    }

    override fun scrollAutoPlayTo(position: Int) {
        videoHelper?.playAt(position)
    }

    /**
     * Any exception is logged and swallowed. Double taps, blocked entries and the listed type
     * codes open nothing, and a null entry reaches no branch.
     */
    override fun openEntry(entry: NewsEntry?) {
        try {
            if (isDoubleClick()) return
            if (entry?.isBlocked() == true) return
            when (entry?.getType()) {
                9, 7, 11, 20, 25, Html5Entry.TYPE, 30 -> {
                    return
                }
            }

            // Posts and fave items first try their specific openers. Anything they do not handle,
            // such as an unknown post target type or an unmatched fave content type, falls through
            // to the generic entry screen below.
            if (entry is Post) {
                if (openPost(entry)) {
                    return
                }
            } else if (entry is FaveEntry) {
                val faveEntryItem = entry.getFaveItem()
                val faveItem: Favable = faveEntryItem.getContent()

                // Opens are reported to the fave reporter only when this list's referrer is
                // "fave".
                if (presenter.getReferrer() == "fave") {
                    FaveReporter.reportOpen(entry, faveItem)
                }
                when (faveItem) {
                    is Good ->
                        if (openGood(faveItem)) {
                            return
                        }
                    is Post ->
                        if (openPost(faveItem)) {
                            return
                        }
                    is ArticleAttachment ->
                        if (openArticleAttachment(faveItem)) {
                            return
                        }
                    is SnippetAttachment ->
                        if (openAttachmentSnippet(faveItem)) {
                            return
                        }
                    is VideoAttachment ->
                        if (openVideoAttachment(faveItem)) {
                            return
                        }
                    is PodcastAttachment ->
                        if (openPodcastAttachment(faveItem)) {
                            return
                        }
                    is Narrative ->
                        if (openNarrative(faveItem)) {
                            return
                        }
                }
            }

            if (entry != null) {
                PostsBridge.postsBridge().forEntry(entry).apply {
                    setRef(presenter.getReferrer(), trackCode())
                }.navigateFrom(this)
                PostInteract.create(entry, presenter.getReferrer())?.report(PostInteract.Type.open)
            }
        } catch (ex: Exception) {
            L.error("vk", ex)
        }
    }

    /**
     * Opens the entry's screen marked as a repost, using getRef and therefore falling back to
     * presenter.getRef when no referrer is set. A null entry does nothing.
     */
    override fun openEntryInRepost(entry: NewsEntry?) {
        entry?.apply {
            PostsBridge.postsBridge().forEntry(entry).apply {
                setRef(this@EntriesListFragment.getRef(), trackCode())
                markAsRepost()
            }.navigateFrom(this@EntriesListFragment)
        }
    }

    override fun getRef(): String? {
        // Prefers the presenter's referrer and falls back to presenter.getRef only when the
        // referrer is null.
        var ref: String? = presenter.getReferrer()
        if (ref == null) {
            ref = presenter.getRef()
        }
        return ref
    }

    override fun setSwipeRefreshEnabled(enabled: Boolean) {
        paginatedView?.setSwipeRefreshEnabled(enabled)
    }

    protected fun setLayoutIdGrid() {
        layoutId = 2131559385
    }

    /**
     * Включает или отключает анимации элементов списка
     */
    override fun setItemAnimationsEnabled(enabled: Boolean) {
        // Swaps the animator only after any running animations finish. Enabling restores the
        // animator saved in onCreateView, which is itself null if the recycler started without
        // one.
        val recyclerView = paginatedView?.recyclerView

        // Local helper so the same swap can run either right away or from the animator's finished
        // callback.
        fun updateItemAnimator() {
            recyclerView?.itemAnimator = if (enabled) {
                itemAnimator
            } else {
                null
            }
        }

        val animator = recyclerView?.itemAnimator
        if (animator != null) {
            animator.isRunning { updateItemAnimator() }
        } else {
            updateItemAnimator()
        }
    }

    override fun canGoBackInternal(): Boolean {
        // Back presses are offered to the inline write bar first, then to the presenter, and only
        // then to the base fragment.
        val inlineWriteBarCallback = inlineWriteBarCallback
        if (inlineWriteBarCallback != null && inlineWriteBarCallback.onBackPressed()) {
            return true
        } else if (presenter.onBackPressed()) {
            return true
        }
        return super.canGoBackInternal()
    }

    @CallSuper
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        inlineWriteBarCallback?.onActivityResult(requestCode, resultCode, result)
    }

    override fun onAttach(context: Activity) {
        super.onAttach(context)

        // Resets the global market source to wall on each attach. openPost's market branch reads
        // this source.
        MarketAttachment.setSource(GoodFragment.Builder.Source.wall)
    }

    /**
     * Rebuilds the card decorator for the new configuration and applies the current shadow flag
     * again, then hides the keyboard.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        presenter.onConfigurationChanged(newConfig)

        cardItemDecorator = paginatedView?.let { paginatedView ->
            paginatedView.applyCardItemDecorator(createItemDecorator())
        }
        cardItemDecorator?.setDrawShadow(isShadowOnScroll)

        activity?.let {
            KeyboardUtils.hideKeyboard(it)
        }
    }

    /**
     * Default vertical linear layout manager. It holds the fragment weakly so it can drop focus if
     * removing a view throws.
     */
    protected open fun onCreateLayoutManager(): RecyclerView.LayoutManager {
        val layoutManager = FocusableLinearLayoutManager(activity, this)
        layoutManager.orientation = RecyclerView.VERTICAL
        return layoutManager
    }

    /**
     * Checks the auth session before building any views.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        AuthBridge.get().checkSession()

        val view: View = onCreateItemView(inflater, container)
        toolbar = view.findViewOrNull(R.id.toolbar_content)
        paginatedView = view.findViewOrNull(R.id.paginated_view)

        // Настроим recyclerView для PaginatedView
        paginatedView?.also { paginatedView ->
            val recyclerView = paginatedView.recyclerView
            recyclerView.layoutManager = onCreateLayoutManager()
            // Adapter changes are declared not to change the recycler's own size, so it does not
            // relayout itself for them.
            recyclerView.setRecycledViewPool(GrowingRecycledViewPool())
            recyclerView.setHasFixedSize(true)
            paginatedView.setAdapter(getSimpleAdapter())

            cardItemDecorator = paginatedView.applyCardItemDecorator(createItemDecorator())

            if (recyclerView is UsableRecyclerView) {
                recyclerView.setSelectorBoundsProvider(this)
            }

            // Saves the original animator and turns off change animations on it. The view then
            // starts with no animator until setItemAnimationsEnabled(true) is called.
            recyclerView?.itemAnimator?.also { itemAnimator ->
                this.itemAnimator = itemAnimator

                if (itemAnimator is SimpleItemAnimator) {
                    itemAnimator.supportsChangeAnimations = false
                }
            }

            recyclerView?.itemAnimator = null
            // Layout changes can change which items are visible without any scrolling, so the
            // post-time checker is run again.
            paginatedView.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
                postTimeChecker?.check()
            }
        }

        // Инициализируем вьюхи стикеров
        activity?.also {
            val stickersView = StickersView(it)
            // Uses the activity's root_view when it exists and the recycler's root view otherwise.
            // The keyboard popup is created only when one of them is found.
            anchorView = it.findViewById(R.id.root_view)
            if (anchorView == null) anchorView = recyclerView?.rootView
            anchorView?.let { anchor ->
                keyboardPopup = KeyboardPopup(it, anchor, stickersView, false)
            }
            this.stickersView = stickersView
        }

        appBarLayout = recyclerView?.rootView?.findViewOrNull(R.id.app_bar)

        // Инициализируем InlineWriteBar
        inlineWriteBarCallback = InlineWriteBarHolderCallbackImpl(this@EntriesListFragment, stickersView, keyboardPopup,
                anchorView, inlineWriteBarHolders)
        // The adapter hands this callback to inline write bar holders it creates.
        adapter.setInlineWriteBarCallback(inlineWriteBarCallback)

        // Stays null when the layout has no discover container, which turns off the shadow logic
        // in ScrollListenerImpl.
        discoverHolder = view.findViewById<View?>(R.id.discover_container_root)?.let { DiscoverHolder(it) }

        return view
    }

    /**
     * Releases the helpers built in onViewCreated before telling the presenter. The keyboard
     * listener is removed again here as well as in onPause.
     */
    override fun onDestroy() {
        videoHelper?.release()
        videoHelper = null
        recyclerListViewScrollListener = null
        html5StateController?.onDestroy()
        html5StateController = null
        storiesBlocksEventController = null
        presenter.onDestroy()
        KeyboardController.removeListener(keyboardListener)

        super.onDestroy()
    }

    /**
     * Detaches the scroll listener and releases the tracker while paginatedView still refers to
     * the view, then drops view references.
     */
    override fun onDestroyView() {
        visibilityTracker?.release()
        paginatedView?.recyclerView?.removeOnScrollListener(scrollListener)
        presenter.onDestroyView()
        paginatedView = null
        toolbar = null

        html5StateController?.onDestroyView()
        discoverHolder = null
        super.onDestroyView()
    }

    override fun onDetach() {
        toolbar?.setOnClickListener(null)
        super.onDetach()
    }

    /**
     * Unregisters sensors and listeners before pausing the presenter and HTML5, then hides the
     * keyboard, stops animations and post-time tracking, and pauses stories.
     */
    override fun onPause() {
        RotationSensorEventProvider.unregister(rotationListener)
        KeyboardController.removeListener(keyboardListener)
        presenter.onPause(this)

        html5StateController?.onPause()
        activity?.let {
            KeyboardUtils.hideKeyboard(it)
        }

        pauseAnimationScrollListener.pause()
        postTimeChecker?.stop()
        storiesBlocksEventController?.pause()
        super.onPause()
    }

    /**
     * Registers listeners and resumes helpers, re-checks visibility, then runs any pending resume
     * callback.
     */
    override fun onResume() {
        super.onResume()

        pauseAnimationScrollListener.resume()

        activity?.let {
            KeyboardUtils.hideKeyboard(it)
        }

        presenter.onResume(this)
        html5StateController?.onResume()
        KeyboardController.addListener(keyboardListener)
        RotationSensorEventProvider.register(rotationListener)
        postTimeChecker?.check()
        visibilityTracker?.check()
        onResumeCallback?.invoke()

        Analytics.instance().viewPostTime.run {
            if (isEnabled()) {
                postTimeChecker?.updateDebugOverlay()
            }
        }

        storiesBlocksEventController?.resume()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tapping the toolbar scrolls the list back to its first item.
        toolbar?.setOnClickListener {
            getPaginatedView()?.recyclerView?.scrollToPosition(0)
        }

        paginatedView?.recyclerView?.addOnScrollListener(scrollListener)
        toolbar?.apply {
            val activity = this@EntriesListFragment.activity
            if (activity is VKNavigationDelegateProvider) {
                activity.getDelegate().attachToolbar(this@EntriesListFragment, this)
            } else if (ToolbarHelper.needsNavigationIcon(this@EntriesListFragment)) {
                ViewUtils.setNavigationIcon(this, 2131231606)
            }
            setNavigationOnClickListener {
                presenter.onNavigationClick(this@EntriesListFragment)
            }

            ToolbarHelper.setup(this@EntriesListFragment, this)
            if (hasOptionsMenu) {
                updateToolbarMenu()
                setOnMenuItemClickListener {
                    this@EntriesListFragment.onOptionsItemSelected(it)
                }
            }
        }

        // Параметры для автоматического запуска видео
        videoHelper = VideoRecyclerViewHelper(activity!!, autoPlayProvider).apply {
            this@EntriesListFragment.recyclerView?.addOnScrollListener(this)
        }

        html5StateController = Html5StateController(activity!!, autoPlayProvider, html5ViewPool).also {
            recyclerView?.addOnScrollListener(it)
        }

        storiesBlocksEventController = StoriesBlocksEventController()

        // Outside tab mode the post-time checker is created here. In tab mode onTabShown creates
        // it instead.
        paginatedView?.recyclerView?.let { recyclerView ->
            if (!isTabMode) {
                postTimeChecker = PostTimeChecker(recyclerView, presenter)
            }

            visibilityTracker = RecyclerHolderVisibilityTracker(recyclerView)
        }

        // The presenter is initialized last, so all helpers and listeners exist before it starts
        // loading.
        presenter.init(arguments)
        addScrollListenerCompat(pauseAnimationScrollListener)
    }

    /**
     * Builds a fresh post-time checker each time the tab is shown and checks it at once, so
     * entries already on screen are counted.
     */
    override fun onTabShown() {
        videoHelper?.resume()
        recyclerView?.let {
            postTimeChecker = PostTimeChecker(it, presenter).apply {
                check()
            }
        }
    }

    open fun onScrollStateChangedInternal(newState: Int) {
        val recyclerView = paginatedView?.recyclerView
        if (recyclerView != null) {
            recyclerListViewScrollListener?.onScrollStateChanged(recyclerView, newState)
            inlineWriteBarCallback?.onScrollStateChanged(newState)
        }
    }

    /**
     * Stops post-time tracking and drops the checker, so a hidden tab does not record view time.
     */
    override fun onTabHidden() {
        videoHelper?.stop()
        postTimeChecker?.stop()
        postTimeChecker = null
    }

    /**
     * Update toolbar menu
     */
    fun updateMenu() {
        // Updates the toolbar menu when there is a toolbar, and asks the activity to rebuild its
        // menu otherwise.
        if (toolbar != null) {
            updateToolbarMenu()
        } else {
            activity?.invalidateOptionsMenu()
        }
    }

    /**
     * Records the flag before updating, so updateToolbarMenu sees the new value.
     */
    override fun setHasOptionsMenu(hasMenu: Boolean) {
        super.setHasOptionsMenu(hasMenu)
        hasOptionsMenu = hasMenu
        updateMenu()
    }

    override fun setTitle(title: CharSequence?) {
        toolbar?.setTitle(title)
    }

    /**
     * Stores the flag so that a decorator rebuilt later gets the same shadow state.
     */
    fun setShadowOnScroll(value: Boolean) {
        isShadowOnScroll = value
        cardItemDecorator?.setDrawShadow(isShadowOnScroll)
    }

    /**
     * True only when the activity's navigation delegate reports this fragment as the top one. It
     * is false with no activity or no delegate.
     */
    override fun isOnTop(): Boolean {
        activity?.let {
            val delegate = it.getNavigationDelegate()
            if (delegate?.isTop(this) == true) {
                return true
            }
        }
        return false
    }

    /**
     * Returns 0 only when there is no view or the layout manager is not linear.
     */
    override fun getFirstCompletelyVisiblePosition(): Int {
        return paginatedView?.recyclerView?.run {
            (layoutManager as? LinearLayoutManager)?.run {
                findFirstCompletelyVisibleItemPosition()
            }
        } ?: 0
    }

    override fun stopPostTimeTracking() {
        postTimeChecker?.stop()
    }

    /**
     * Интерфейс-маркер для лейаутманагеров, которые перехватывают исключение при удалении вью
     */
    interface Focusable

    /**
     * Перехватывает исключение при удалении вью, прячет клавиатуру и снимает фокус
     */
    class FocusableLinearLayoutManager(context: Context?, fragment: @JvmSuppressWildcards FragmentImpl) :
            LinearLayoutManager(context), Focusable {

        /**
         * Weak, so the layout manager does not keep the fragment alive after it is gone.
         */
        private val fragmentRef: WeakReference<FragmentImpl> = WeakReference(fragment)

        /**
         * An error from removing a view is swallowed. Instead, the fragment's root view loses
         * focus and its keyboard is hidden.
         */
        override fun removeAndRecycleViewAt(index: Int, recycler: RecyclerView.Recycler) {
            try {
                super.removeAndRecycleViewAt(index, recycler)
            } catch (t: Throwable) {
                val f = fragmentRef.get()
                f?.view?.apply {
                    KeyboardUtils.hideKeyboardForView(this)
                    clearFocus()
                }
            }
        }
    }

    /**
     * Перехватывает исключение при удалении вью, прячет клавиатуру и снимает фокус
     */
    class FocusableGridLayoutManager(context: Context?, spanCount: Int) :
            GridLayoutManager(context, spanCount), Focusable {

        /**
         * When this is null, a removal error is still swallowed but keyboard and focus are left
         * unchanged.
         */
        private var fragmentRef: WeakReference<FragmentImpl>? = null

        override fun removeAndRecycleViewAt(index: Int, recycler: RecyclerView.Recycler) {
            try {
                super.removeAndRecycleViewAt(index, recycler)
            } catch (t: Throwable) {
                val f = fragmentRef?.get()
                f?.view?.apply {
                    KeyboardUtils.hideKeyboardForView(this)
                    clearFocus()
                }
            }
        }
    }

    /**
     * Mirrors holder lifecycle into the fragment's registries: created holders are registered and
     * recycled ones are removed.
     */
    inner class RecyclerObserverImpl : RecyclerViewObserver {
        override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
            when (holder) {
                is CommonScrollListener -> {
                    // Walks backwards so that removeAt does not shift entries not yet visited, and
                    // removes every reference to this same holder.
                    for (i in posterHolders.size - 1 downTo 0) {
                        if (holder == posterHolders.getOrNull(i)?.get()) {
                            posterHolders.removeAt(i)
                        }
                    }
                }
                is InlineWriteBarHolder -> {
                    for (i in getInlineWriteBarHolders().size - 1 downTo 0) {
                        if (holder == getInlineWriteBarHolders().getOrNull(i)?.get()) {
                            getInlineWriteBarHolders().removeAt(i)
                        }
                    }
                }
                is StoriesBlockHolder -> storiesBlocksEventController?.removeHolder(holder)
            }
        }

        /**
         * Each holder type goes to its own registry. Other holder types are ignored.
         */
        override fun onViewHolderCreated(holder: RecyclerView.ViewHolder) {
            when (holder) {
                is InlineWriteBarHolder -> getInlineWriteBarHolders().add(WeakReference(holder))
                is PosterHolder -> posterHolders.add(WeakReference(holder))
                is Html5Holder -> html5StateController?.addHolder(WeakReference(holder))
                is StoriesBlockHolder -> storiesBlocksEventController?.addHolder(WeakReference(holder))
            }
        }

        override fun onViewHolderBound(holder: RecyclerView.ViewHolder, item: PostDisplayItem) {
            // Binds to the HTML5 controller only when both the holder and the item's entry are
            // HTML5.
            if (holder is Html5Holder && item.entry is Html5Entry) {
                html5StateController?.bind(holder, item.entry)
            }
        }
    }

    /**
     * Relays keyboard visibility to the inline write bar. The keyboard's top coordinate is not
     * used.
     */
    inner class KeyboardListenerImpl : KeyboardListener {
        override fun onKeyboardHidden() {
            inlineWriteBarCallback?.onKeyboardHidden()
        }

        override fun onKeyboardShown(top: Int) {
            inlineWriteBarCallback?.onKeyboardShown()
        }
    }

    inner class ScrollListenerImpl : RecyclerView.OnScrollListener() {
        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
            onScrollStateChangedInternal(newState)
        }

        /**
         * Forwards each scroll to the fragment, then to the presenter, then updates the discover
         * shadow.
         */
        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
            this@EntriesListFragment.onScrolledInternal(dx, dy)

            presenter.onScrolled(dx, dy)

            if (isShadowOnScrollEnabled && discoverHolder != null) {
                val scrollOffset = { recyclerView.computeVerticalScrollOffset() }
                discoverHolder?.setShadowVisible(when {
                    // The shadow shows whenever the list is scrolled. At offset 0 it shows only if
                    // the first item's top is above the recycler; for example, top -4 shows it,
                    // while top 0 or an item not laid out hides it.
                    scrollOffset() == 0 -> (recyclerView.findViewHolderForAdapterPosition(0)?.itemView?.top ?: 0) < 0
                    else -> true
                })
            }
        }
    }

    /**
     * Serves the video helper and HTML5 controller with the fragment's item count, focused
     * position, recycler, referrer and per-position autoplay from the presenter.
     */
    inner class AutoPlayProviderImpl : AutoPlayProvider {
        override val itemCount: Int
            get() = getItemCount()

        override fun getFocusedPosition(): Int = getCurrentPosition()

        override fun getRecyclerView(): RecyclerView? = getPaginatedView()?.recyclerView

        /**
         * The position is ignored, so every item reports the same referrer.
         */
        override fun getRef(position: Int): String? = presenter.getReferrer()

        override fun getAutoPlay(position: Int): AutoPlay = presenter.getAutoPlay(position)
    }

    inner class RotationListenerImpl : RotationSensorListener {
        override fun onRotationChanged(up: Float, right: Float) {
            super.onRotationChanged(up, right)
            // The size is read once, and getOrNull skips any index that no longer exists.
            val count = posterHolders.size

            for (index in 0 until count) {
                posterHolders.getOrNull(index)?.get()?.onRotation(up, right)
            }
        }
    }
}
