/*
 * Shows a modal bottom sheet with a music catalog in which the user can preview tracks and pick
 * one for a story. show resolves the context to an AppCompatActivity and passes it to
 * showInActivity, which builds the sheet controller: its onCreate lambda builds the catalog view
 * holder, and its onApply lambda wires the toolbar and the voice-enabled search view. Catalog
 * clicks arrive through onItemClick. The play button toggles a preview in playerModel, and any
 * other track click hands the track to the callback and closes the sheet. The flags searchActive,
 * playingFromCatalog and dismissed are shared by the click, back and dismiss handlers, which use
 * them to decide whether a preview is stopped or paused.
 */
package com.vk.music.stories

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.view.KeyEvent
import android.view.LayoutInflater
import androidx.appcompat.app.AppCompatActivity
import com.vk.catalog2.core.CatalogConfiguration
import com.vk.catalog2.core.CatalogEntryPointParams
import com.vk.catalog2.core.CatalogRouter
import com.vk.catalog2.core.api.dto.CatalogFilterData
import com.vk.catalog2.core.blocks.UIBlock
import com.vk.catalog2.core.blocks.UIBlockMusicTrack
import com.vk.catalog2.core.holders.music.MusicStorySelectorCatalogVh
import com.vk.catalog2.core.util.CatalogOnClickListener
import com.vk.core.dialogs.bottomsheet.modal.CustomisableModalBottomSheet
import com.vk.core.dialogs.bottomsheet.modal.controllers.BaseModalBottomSheetController
import com.vk.core.dialogs.bottomsheet.modal.controllers.SearchToolbarModalBottomSheetController
import com.vk.core.serialize.Serializer
import com.vk.core.ui.TalkBackDrawable
import com.vk.core.util.ToastUtils
import com.vk.core.util.toActivity
import com.vk.core.utils.VoiceUtils
import com.vk.core.view.search.ModernSearchView
import com.vk.core.widget.LifecycleHandler
import com.vk.core.widget.LifecycleListener
import com.vk.dto.common.actions.ActionOpenUrl
import com.vk.dto.music.MusicTrack
import com.vk.extensions.onClick
import com.vk.extensions.setTalkBackDrawable
import com.vk.extensions.visible
import com.vk.music.common.Music
import com.vk.music.common.MusicPlaybackLaunchContext
import com.vk.music.restriction.MusicRestrictionManager
import com.vtosters.lite.R
import io.reactivex.android.schedulers.AndroidSchedulers
import java.util.concurrent.TimeUnit

/**
 * Показывает BottomSheet для выбора аудио для сториз.
 */
class MusicCatalogSelector : CatalogRouter(), CatalogOnClickListener {

    private val restrictionManager: MusicRestrictionManager = Music.Components.restrictionManager()
    private val catalogConfiguration = MusicStoriesCatalogConfiguration()
    private val playerModel = MusicStoriesPlayerModel()
    /**
     * Assigned only inside the controller's onCreate lambda, so every method that touches it
     * relies on that lambda having run first, or the lateinit access throws.
     */
    private lateinit var catalogVh: MusicStorySelectorCatalogVh
    private var bottomSheet: CustomisableModalBottomSheet? = null
    private var lifecycleHandler: LifecycleHandler? = null
    private var lifecycleListener: LifecycleListener? = null
    private var trackCallback: ((MusicTrack) -> Unit)? = null
    private var cancelListener: DialogInterface.OnCancelListener? = null
    private var toolbarController: SearchToolbarModalBottomSheetController? = null

    /**
     * True between entering search (through the toolbar icon) and the next dispatchBack, which
     * resets it.
     */
    private var searchActive = false
    /**
     * Holds the value of searchActive at the last play toggle, so dispatchBack can stop a preview
     * only if it was started while search was shown.
     */
    private var playingFromCatalog = false
    /**
     * Set by a cancel, by a back press that closes the sheet and by a track pick, and read by the
     * dismiss listener to choose stop over pause.
     */
    private var dismissed = false

    /**
     * @param context контекст, из которого берется activity.
     * @param callback вызывается при выборе трека.
     * @param listener вызывается при отмене.
     */
    fun show(
        context: Context?,
        callback: ((MusicTrack) -> Unit)?,
        listener: DialogInterface.OnCancelListener?
    ) {
        // Does nothing when the context is null or does not resolve to an AppCompatActivity.
        context?.toActivity()?.run {
            (this as? AppCompatActivity)?.let {
                showInActivity(it, callback, listener)
            }
        }
    }

    fun showInActivity(
        activity: AppCompatActivity,
        callback: ((MusicTrack) -> Unit)?,
        listener: DialogInterface.OnCancelListener?
    ) {
        cancelListener = listener
        val inflater = LayoutInflater.from(activity)
        lifecycleHandler = LifecycleHandler.install(activity)
        trackCallback = callback
        // onCreate reads bottomSheet, which is assigned only when controller.show returns, so the
        // lambda depends on running after show.
        val controller: BaseModalBottomSheetController = MusicStoriesBottomSheetController(onCreate = { _, container ->
            val params = CatalogEntryPointParams(
                activity,
                "MusicCatalogSelector",
                this@MusicCatalogSelector,
                null,
                this@MusicCatalogSelector,
                playerModel = playerModel
            )
            (bottomSheet?.controller() as MusicStoriesBottomSheetController).setEntryPointParams(params)
            catalogVh = MusicStorySelectorCatalogVh(
                catalogConfiguration = catalogConfiguration,
                params = params,
                nestedScroll = false
            )
            catalogVh.createView(inflater, container, null)
        }, onApply = { toolbar ->
            toolbar.rightIcon().setTalkBackDrawable(searchIcon)
            toolbarController = toolbar
            configureSearchView(toolbar.searchView())
            moveToolbarToCatalogState()
            toolbar.leftIcon().visible(false)
        }, scrollable = true)

        controller.oldToolbar = true
        controller.setTheme(R.style.ModalMineMusicTheme)
        // Pauses a playing preview only when the sheet closes without a cancel, a back-close or a
        // pick, for example through the back icon, which calls closeSheet directly. Every other
        // close stops playback, and every close removes the voice listener.
        controller.setOnDismissListener(DialogInterface.OnDismissListener {
            if (!dismissed && playerModel.isPlaying()) {
                playerModel.pause()
                dismissed = false
            } else {
                playerModel.stop()
            }

            unregisterVoiceListener()
        })
        // Marks the close as a cancel before forwarding it, so the dismiss listener that follows
        // stops playback.
        controller.setOnCancelListener(DialogInterface.OnCancelListener {
            dismissed = true
            listener?.onCancel(it)
        })
        // Back is handled on its release and consumed only when dispatchBack returns true;
        // otherwise the dialog handles it itself.
        controller.setOnKeyListener(DialogInterface.OnKeyListener { _, keyCode, event ->
            keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && dispatchBack()
        })
        controller.setBehavior(MusicStoryBottomSheetBehavior(activity))

        // Show.

        bottomSheet = controller.show(activity)
    }

    /**
     * Resets the toolbar to catalog mode: the left icon closes the sheet and the right icon enters
     * search. It then shows the catalog and refreshes the sheet layout once immediately and again
     * 1000 ms later, posted on the title view.
     */
    private fun moveToolbarToCatalogState() {
        toolbarController?.apply {
            val context = leftIcon().context
            with(leftIcon()) {
                setTalkBackDrawable(backIcon)
                setOnClickListener { closeSheet() }
            }
            with(rightIcon()) {
                setTalkBackDrawable(searchIcon)
                onClick { enterSearchMode() }
                visible(true)
            }
            title().text = context.getString(R.string.profile_music)
            subtitle().visible(false)
            switchToCatalog()
            catalogVh.showCatalog()
            updateState()
            bottomSheet?.refreshLayout()
            title().postDelayed({
                bottomSheet?.refreshLayout()
            }, 1_000)
        }
    }

    private fun enterSearchMode() {
        // Repeated taps while search is already shown change nothing.
        if (catalogVh.isSearchShown()) return

        toolbarController?.switchToSearch()

        catalogVh.showSearch()
        bottomSheet?.expand()
        bottomSheet?.refreshLayout()

        searchActive = true
        // A fresh search starts with no preview attributed to it.
        playingFromCatalog = false
    }

    private fun closeSheet() {
        bottomSheet?.close()
    }

    /**
     * Returns true when back was handled inside the sheet. False means the sheet should close; its
     * cancel then tells the cancel listener.
     */
    private fun dispatchBack(): Boolean {

        /* Обработка событий состояния плеера. */

        if (searchActive && playingFromCatalog && playerModel.isPlaying()) {
            // A preview that was started while searching is stopped before the search is reset, so
            // it does not keep playing over the catalog.
            playerModel.stop()
        }

        /* Обработка событий состояния экрана. */

        // Если экран в режиме поиска, надо вернуть каталог.
        if (searchActive) {
            catalogVh.resetSearch()
            searchActive = false
            playingFromCatalog = false
        }

        // The toolbar's own state is checked first, then the catalog's back handling. Only when
        // neither consumes back is dismissed set and false returned, which leaves the dialog to
        // close and report a cancel.
        return when {
            toolbarController?.updateState() == true -> {
                moveToolbarToCatalogState()
                true
            }
            catalogVh.onBackPressed() -> {
                moveToolbarToCatalogState()
                true
            }
            else -> {
                dismissed = true
                false
            }
        }
    }

    /**
     * Removes the activity-result listener registered in configureSearchView, so voice results
     * stop reaching a closed sheet.
     */
    private fun unregisterVoiceListener() {
        lifecycleHandler?.apply {
            lifecycleListener?.let { removeListener(it) }
        }
    }

    /**
     * Link and section navigation are ignored inside this selector.
     */
    override fun openUrl(
        context: Context?,
        url: ActionOpenUrl?,
        info: String?
    ) = Unit

    override fun openSection(
        context: Context?,
        ref: String?,
        title: String?
    ) = Unit

    override fun onItemClick(
        viewId: Int,
        item: UIBlock
    ) {
        // snippet_play_pause_btn only previews a track. Any other view id on a track block selects
        // that track. Non-track blocks are ignored in both branches.
        when (viewId) {
            R.id.snippet_play_pause_btn -> {
                if (item !is UIBlockMusicTrack) return
                val track = item.getTrack()

                // A restricted track shows the restriction message and is neither played nor
                // selected.
                if (track.isRestricted()) {
                    restrictionManager.showTrackRestriction(track)
                    return
                }

                playingFromCatalog = searchActive
                playerModel.togglePlay(track, null, MusicPlaybackLaunchContext.STORY_MUSIC_SELECTOR)
            }
            else -> {
                if (item !is UIBlockMusicTrack) return
                val track = item.getTrack()

                if (track.isRestricted()) {
                    restrictionManager.showTrackRestriction(track)
                    return
                }

                // Set before the callback and the close, so the dismiss listener stops the preview
                // instead of pausing it.
                dismissed = true

                trackCallback?.invoke(track)
                closeSheet()
            }
        }
    }

    /**
     * Search requested by the catalog itself expands the sheet, runs the prefilled query and
     * switches the toolbar to results mode with the given hint.
     */
    override fun openSearch(
        context: Context?,
        configuration: CatalogConfiguration?,
        prefilledQuery: String?,
        searchHint: String?
    ) {
        bottomSheet?.expand()
        catalogVh.openSearch(prefilledQuery)
        showSearchState(searchHint)
    }

    private fun showSearchState(hint: String?) {
        toolbarController?.apply {
            with(searchLeftIcon()) {
                setTalkBackDrawable(clearIcon)
                // The clear icon goes through dispatchBack, which leaves search and returns to the
                // catalog.
                setOnClickListener { dispatchBack() }
                visible(true)
            }
            searchTitle().text = hint
            searchSubtitle().visible(false)
            switchToSearchResults()
            updateState()
            bottomSheet?.refreshLayout()
        }
    }

    override fun openFilters(
        context: Context?,
        filters: List<CatalogFilterData>?,
        filtersUpdateListener: ((String) -> Unit)?
    ) = Unit

    private fun configureSearchView(searchView: ModernSearchView) {
        val listener = object : LifecycleListener() {

            override fun onActivityResult(
                fromWhere: String?,
                intentData: Int,
                resultCode: Int,
                data: Intent?
            ) {
                VoiceUtils.parseResult(
                    intentData,
                    resultCode,
                    data
                )?.takeIf(String::isNotEmpty)?.let(searchView::setQuery)
                bottomSheet?.controller()?.setCancelable(true)
            }
        }.also { lifecycleListener = it }

        // Registered for every configuration and removed again by unregisterVoiceListener on
        // dismiss.
        lifecycleHandler?.addListener(listener)

        searchView.setSearchBoxBackground(null)
        searchView.setHint(R.string.hint_input_search)
        searchView.setRightIconVoice(true)
        searchView.setVoiceIsAvailable(true)
        searchView.setBackArrowAllowedInEditMode(true)
        // The first handler is the search field's back action. The second starts voice input, or
        // shows an error toast when voice input is unavailable.
        searchView.setListeners(
            { dispatchBack() },
            {
                when {
                    !VoiceUtils.isVoiceAvailable() -> ToastUtils
                        .showToast(R.string.common_search_error)
                    else -> lifecycleHandler?.let {
                        bottomSheet?.controller()?.setCancelable(false)
                        VoiceUtils.startVoiceInput(it, listener.id())
                    }
                }
            }
        )

        // Повторно, уже после установки обработчиков.
        searchView.setRightIconVoice(true)

        // Queries are handled only after 400 ms without typing, and the initial text is skipped.
        // Each query is trimmed, and blank input is ignored. For example, "  " becomes empty and
        // triggers nothing, while "rock " runs a search for "rock" after clearing previous
        // results.
        searchView.textChangeEvents()
            .skipInitialValue()
            .debounce(400, TimeUnit.MILLISECONDS)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                val query = it.text().toString().trim()
                val isValid = query.isNotEmpty()
                if (isValid) {
                    catalogVh.resetSearch()
                    catalogVh.clearResults()
                    catalogVh.search(query)
                }
            }
    }

    /**
     * Nothing is written, so an instance rebuilt by CREATOR starts with no callback, sheet or
     * flags.
     */
    override fun serializeTo(serializer: Serializer?) = Unit

    companion object {

        /**
         * These icons live in the companion object, so they are shared by all selector instances.
         */
        private val backIcon = TalkBackDrawable.create(
            R.drawable.ic_back_24,
            R.string.back
        )

        private val clearIcon = TalkBackDrawable.create(
            R.drawable.ic_clear_24,
            R.string.clear
        )

        private val searchIcon = TalkBackDrawable.create(
            R.drawable.ic_search_24,
            R.string.search
        )

        @JvmField
        val CREATOR = object : Serializer.Creator<MusicCatalogSelector>() {
            override fun createFromSerializer(serializer: Serializer) = MusicCatalogSelector()
            override fun newArray(size: Int): Array<MusicCatalogSelector?> = arrayOfNulls(size)
        }
    }
}
