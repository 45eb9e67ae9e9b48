/*
 * Searches dialogs and messages through MsgSearchCmd. Each change of the query field resets the
 * paging state of every mode, starts a search for each page's mode, and rebuilds every page's
 * items with bind as results or failures arrive. Shared state is a MsgSearchState refilled through
 * copyFrom, while offsets and loading track paging per mode. loads holds the searches in flight,
 * so a new query cancels them. With an empty query, the peer page shows all dialogs and the recent
 * dialogs, kept as a comma-separated preference. A dialogId of 0 searches across dialogs in two
 * tabs; any other id searches only messages.
 */
package com.vk.im.ui.fragments

import android.graphics.Typeface
import android.os.Bundle
import android.preference.PreferenceManager
import android.text.SpannableString
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.vk.core.fragments.FragmentImpl
import com.vk.core.util.TextWatcherAdapter
import com.vk.extensions.setVisible
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogsGetCmd
import com.vk.im.engine.commands.messages.MsgSearchCmd
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.SearchMode
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogsFilter
import com.vk.im.engine.models.messages.WithUserContent
import com.vk.im.ui.R
import com.vk.im.ui.components.msg_search.MsgSearchLayout
import com.vk.im.ui.components.msg_search.MsgSearchState
import com.vk.im.ui.components.msg_search.vc.FoundMsgModel
import com.vk.im.ui.components.msg_search.vc.MsgSearchAdapterModels
import com.vk.im.ui.components.msg_search.vc.MsgSearchAnimationHelper
import com.vk.im.ui.components.msg_search.vc.MsgSearchHintModel
import com.vk.im.ui.components.msg_search.vc.MsgSearchPagerAdapter
import com.vk.im.ui.components.msg_search.vc.OfflineModel
import com.vk.im.ui.components.msg_search.vc.PagerAdapterFactory
import com.vk.im.ui.components.msg_search.vc.PeerModel
import com.vk.im.ui.components.msg_search.vc.RecentTitleModel
import com.vk.im.ui.components.msg_search.vc.SearchInMsgsModel
import com.vk.im.ui.components.msg_search.vc.VcCallback
import io.reactivex.disposables.CompositeDisposable

/**
 * The search of dialogs and messages (from the dialogs list), or of the messages of the dialog
 * [ImDialogFragment.DIALOG_ID] (from its settings), starting with the query [QUERY] when given; with no query, hints
 * and the [RECENT] dialogs.
 */
class MsgSearchFragment : FragmentImpl(), VcCallback {
    private val engine = ImEngine.instance
    /**
     * Holds the dialog list loads; searches go into loads, which a new query clears.
     */
    private val disposables = CompositeDisposable()
    private val loads = CompositeDisposable()
    private val state = MsgSearchState()
    /** The next offset of each mode's results; -1: all loaded. */
    private val offsets = HashMap<SearchMode, Int>()
    /**
     * Modes with a search in flight; add returning false blocks a second request for the same
     * mode.
     */
    private val loading = HashSet<SearchMode>()
    /**
     * Taken from the first entry of the dialog list, and kept unchanged when that list is empty.
     */
    private var suggestions = ProfilesSimpleInfo()
    private var dialogId = 0
    private lateinit var pages: MsgSearchPagerAdapter
    private lateinit var pager: ViewPager

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // 0 when there are no arguments or no such key.
        dialogId = arguments?.getInt(ImDialogFragment.DIALOG_ID) ?: 0
        val view = inflater.inflate(R.layout.vkim_msg_search, container, false)
        pager = view.findViewById(R.id.pager)
        pages = PagerAdapterFactory(requireContext(), this, inflater)
            .createPagerAdapter(if (dialogId == 0) MsgSearchLayout.TwoTabs else MsgSearchLayout.MsgsOnly)
        pager.adapter = pages
        view.findViewById<TabLayout>(R.id.tabs).apply {
            setupWithViewPager(pager)
            // The tabs are shown only when the adapter has them.
            setVisible(pages.hasTabs)
        }
        view.findViewById<EditText>(R.id.query).addTextChangedListener(object : TextWatcherAdapter() {
            // Queries are trimmed, so typing "cat " after "cat" gives the same query and search
            // returns at once.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) = search(s.toString().trim())
        })
        // setText fires the watcher, so a given QUERY starts a search at once.
        arguments?.getString(QUERY)?.let { view.findViewById<EditText>(R.id.query).setText(it) }
        MsgSearchAnimationHelper(pager, ANIMATION_MS).showAnimated()
        loadSuggestions()
        return view
    }

    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(requireContext())

    /**
     * An empty setting splits to [""], which toIntOrNull drops; "12,7,x" gives [12, 7].
     */
    private fun recentIds() = prefs.getString(RECENT, "")!!.split(',').mapNotNull { it.toIntOrNull() }

    private fun loadSuggestions() = engine.runCmd(DialogsGetCmd(DialogsFilter.ALL), disposables) { list ->
        state.peerDialogs = list.map { it.dialog }
        // Recent ids are kept in their stored order, and only those found among the loaded
        // dialogs.
        state.recentDialogs = recentIds().mapNotNull { id -> state.peerDialogs.firstOrNull { it.id == id } }
        list.firstOrNull()?.let { suggestions = it.profiles }
        bind()
    }

    /** Results of [query], with the suggestions held. */
    private fun incoming(query: String, mode: SearchMode, enabled: Boolean) = MsgSearchState(member = Member(dialogId), query = query,
        messagesEnabled = enabled, peersEnabled = enabled, mode = mode).also {
        // The held dialogs are carried over because copyFrom refills the state from this object.
        it.recentDialogs = state.recentDialogs
        it.peerDialogs = state.peerDialogs
    }

    private fun search(query: String) {
        if (query == state.query) return
        // clear disposes the searches in flight, so results for the old query never arrive.
        loads.clear()
        loading.clear()
        offsets.clear()
        // Resets the state with both kinds of result enabled, keeping the current mode.
        state.copyFrom(incoming(query, state.mode, true))
        // With an empty query, each load returns at once, and bind shows the hints.
        pages.pages.forEach { load(it.searchMode) }
        bind()
    }

    private fun load(mode: SearchMode) {
        // A missing offset means the first page; -1 means all pages are loaded.
        val offset = offsets[mode] ?: 0
        val query = state.query
        // Returns for an empty query, for a mode with no more pages, or for a mode already
        // loading.
        if (query.isEmpty() || offset < 0 || !loading.add(mode)) return
        // The page size is the page's modelsLimit. The first lambda handles failure and the
        // trailing one handles the result.
        engine.runCmd(MsgSearchCmd(mode, query, dialogId, offset, pages.pages.first { it.searchMode == mode }.modelsLimit.toInt()), loads, {
            loading -= mode
            // On failure, the state is refilled with messages and peers disabled, and the pages
            // show the offline model.
            state.copyFrom(incoming(query, mode, false))
            bind()
        }) { result ->
            loading -= mode
            // A null nextOffset becomes -1, which ends the paging and allows the nothing-found
            // hint.
            offsets[mode] = result.nextOffset ?: -1
            state.copyFrom(incoming(query, mode, true).apply {
                // Found peers form the list; for messages, the dialogs are indexed by id so that
                // msgModels can find each message's dialog.
                if (mode == SearchMode.PEERS) dialogs.addAll(result.dialogs) else result.dialogs.forEach { dialogsById.put(it.id, it) }
                msgs.addAll(result.msgs)
                profiles = result.profiles
                for (msg in result.msgs) {
                    // Each message is cast to WithUserContent. Without a match, the message itself
                    // is used.
                    val content = matched(msg as WithUserContent, query) ?: msg
                    userContents.put(msg.msgId(), content)
                    highlights.put(msg.msgId(), highlight(content.body, query))
                }
            })
            bind()
        }
    }

    /**
     * Case-insensitive and depth-first: the message's own body, then each forwarded message in
     * order, then the reply. The result is null when nothing matches.
     */
    private fun matched(content: WithUserContent, query: String): WithUserContent? =
        if (content.body.contains(query, true)) content else (content.fwd + listOfNotNull(content.reply)).firstNotNullOfOrNull { matched(it, query) }

    private fun highlight(text: String, query: String) = SpannableString(text).apply {
        // Bolds each case-insensitive match without overlap; "aaa" with "aa" gets one span, 0 to
        // 2. query must not be empty, because indexOf would keep returning the same index; load
        // never passes an empty one.
        var i = text.indexOf(query, 0, true)
        while (i >= 0) {
            setSpan(StyleSpan(Typeface.BOLD), i, i + query.length, 0)
            i = text.indexOf(query, i + query.length, true)
        }
    }

    private fun bind() {
        // Every page's items are rebuilt on each call.
        for (page in pages.pages) page.adapter.items = if (page.searchMode == SearchMode.PEERS) peerModels() else msgModels()
    }

    private fun peerModels(): List<Any> = if (state.query.isEmpty()) {
        // Empty query: the all-dialogs model when any dialogs are loaded, then the recent title
        // and the recent dialogs, if any.
        listOfNotNull(MsgSearchAdapterModels(state.peerDialogs, suggestions, true).takeIf { state.peerDialogs.isNotEmpty() }) +
            listOfNotNull(RecentTitleModel.takeIf { state.recentDialogs.isNotEmpty() }) +
            state.recentDialogs.map { PeerModel(it, suggestions, true) }
    } else {
        // With a query: the offline model when peers are disabled, the found dialogs, the
        // nothing-found hint, and, with tabs, the link to the messages tab.
        listOfNotNull(OfflineModel.takeIf { !state.peersEnabled }) +
            state.dialogs.map { PeerModel(it, state.profiles, state.peersEnabled) } + nothingFound(SearchMode.PEERS, state.dialogs) +
            listOfNotNull(SearchInMsgsModel.takeIf { pages.hasTabs })
    }

    /**
     * Messages whose dialog is not in dialogsById are left out; the last flag is true when
     * searching within one dialog.
     */
    private fun msgModels(): List<Any> = listOfNotNull(OfflineModel.takeIf { !state.messagesEnabled && state.query.isNotEmpty() }) +
        state.msgs.mapNotNull { msg ->
            state.dialogsById[msg.dialogId]?.let {
                FoundMsgModel(msg, it, state.profiles, state.highlights[msg.msgId()], state.userContents[msg.msgId()], dialogId != 0)
            }
        } + nothingFound(SearchMode.MESSAGES, state.msgs)

    /**
     * Shown only for an empty result once the mode has loaded all its pages, so never before the
     * first result arrives.
     */
    private fun nothingFound(mode: SearchMode, results: List<*>) =
        listOfNotNull(MsgSearchHintModel(getString(R.string.vkim_search_nothing_found)).takeIf { results.isEmpty() && offsets[mode] == -1 })

    override fun onDialogClick(dialog: Dialog, info: ProfilesSimpleInfo, position: Int) {
        // Moves the id to the front without duplicates and keeps at most MAX_RECENT ids; for
        // example, [3, 5, 9] with 5 clicked becomes "5,3,9".
        prefs.edit().putString(RECENT, (listOf(dialog.id) + recentIds().filter { it != dialog.id }).take(MAX_RECENT).joinToString(",")).apply()
        // Reloads so that the recent list shows the new order.
        loadSuggestions()
        requireContext().openDialog(dialog.id)
    }

    /**
     * Opens the dialog only; msgId is not passed on.
     */
    override fun onMsgClick(dialog: Dialog, msgId: Int, position: Int) = requireContext().openDialog(dialog.id)

    override fun onClearRecentClick() {
        prefs.edit().remove(RECENT).apply()
        state.recentDialogs = emptyList()
        bind()
    }

    override fun onSearchInMsgsClick() {
        // Switches to the page of the messages mode.
        pager.currentItem = pages.pages.indexOfFirst { it.searchMode == SearchMode.MESSAGES }
    }

    override fun onLoadMore(mode: SearchMode) = load(mode)

    override fun onDestroyView() {
        super.onDestroyView()
        // clear, not dispose, so a recreated view can add to these again.
        loads.clear()
        disposables.clear()
    }

    companion object {
        /** The setting that keeps the dialogs lately opened from the search. */
        const val RECENT = "im_search_recent"
        const val QUERY = "query"
        private const val MAX_RECENT = 10
        /**
         * The duration, in milliseconds, of the pager's show animation.
         */
        private const val ANIMATION_MS = 225L
    }
}
