/*
 * Drives the dialogs list screen. load fetches the dialogs for the current filter into dialogs,
 * and show narrows them into shown by matching display names against the query. The adapter reads
 * shown directly, so a filter change or engine event goes through load, a query change through
 * show, and each ends in a full notifyDataSetChanged. open(dialog) is how both rows and new chats
 * reach a dialog. When forward ids are in the arguments, it opens a new dialog screen carrying
 * them and closes this one.
 */
package com.vk.im.ui.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.dialogs.alert.VkAlertDialog
import com.vk.core.fragments.FragmentImpl
import com.vk.extensions.setVisible
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.ChatCreateCmd
import com.vk.im.engine.commands.dialogs.DialogsGetCmd
import com.vk.im.engine.events.OnDialogsUpdatedEvent
import com.vk.im.engine.events.OnMsgsChangedEvent
import com.vk.im.engine.models.EntityValue
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.ProfilesSimpleInfo
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.models.dialogs.DialogExt
import com.vk.im.engine.models.dialogs.DialogsFilter
import com.vk.im.ui.R
import com.vk.im.ui.bridges.ImBridge
import com.vk.im.ui.components.viewcontrollers.popup.PopupVc
import com.vk.im.ui.components.viewcontrollers.popup.create_msg.Item
import com.vk.im.ui.components.viewcontrollers.search.ToolbarSearchVc
import com.vk.im.ui.formatters.DialogTimeFormatter
import com.vk.im.ui.formatters.DisplayNameFormatter
import com.vk.im.ui.formatters.MsgToTextFormatter
import com.vk.navigation.Navigator
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * The messenger's dialogs list, newest first: each dialog's name, last message, its time and the unread count. The
 * title opens the filter popup (all or unread), the search item searches the names, the create button the
 * create-message popup, the menu the search of messages and the contacts; a row opens its dialog. Opened to forward messages (arguments from
 * ImNavigator.createForward), a row opens the dialog they go to.
 */
class DialogsFragment : FragmentImpl() {
    private val engine = ImEngine.instance
    private val disposables = CompositeDisposable()
    private lateinit var popup: PopupVc
    private lateinit var searchVc: ToolbarSearchVc
    private lateinit var toolbar: Toolbar
    private var filter = DialogsFilter.ALL
    private var query = ""
    private var dialogs: List<DialogExt> = emptyList()
    private val adapter = Adapter()

    /** The dialogs shown: those of the filter whose names hold the query. */
    var shown: List<DialogExt> = emptyList()
        private set
    /**
     * The same formatter gives the names for both matching and row titles, so what is searched is
     * what is shown.
     */
    private val names = DisplayNameFormatter()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.vkim_dialogs, container, false)
        popup = PopupVc(requireContext())
        toolbar = view.findViewById(R.id.toolbar)
        // Picking a filter reloads from the engine, and load also updates the title.
        toolbar.setOnClickListener { popup.dialogs().showFilters(filter) { filter = it; load() } }
        searchVc = ToolbarSearchVc(view)
        // Each query change refilters the loaded dialogs locally, without a new command.
        searchVc.queryChanges().subscribe {
            query = it.text().toString()
            show()
        }.addTo(disposables)
        view.findViewById<View>(R.id.create).setOnClickListener { popup.dialogs().showCreateMsg(::askChatTitle) }
        // open returns true, so the menu click counts as handled.
        toolbar.menu.add(0, R.id.vkim_msg_search, 0, R.string.vkim_search_messages).setOnMenuItemClickListener { open(MsgSearchFragment::class.java) }
        toolbar.menu.add(0, R.id.vkim_contacts, 0, R.string.vkim_contacts).setOnMenuItemClickListener { open(ContactsFragment::class.java) }
        val list = view.findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(requireContext())
        list.adapter = adapter
        // Any message or dialog change reloads the whole list for the current filter.
        engine.observeEvents().filter { it is OnMsgsChangedEvent || it is OnDialogsUpdatedEvent }
            .observeOn(AndroidSchedulers.mainThread()).subscribe { load() }.addTo(disposables)
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Back closes the search first when searchVc reports it handled the press;
                // otherwise it finishes the activity.
                if (!searchVc.onBackPressed()) requireActivity().finish()
            }
        })
        load()
        return view
    }

    private fun load() {
        // For example, filter UNREAD shows the unread header and any other filter shows the plain
        // title.
        toolbar.setTitle(if (filter == DialogsFilter.UNREAD) R.string.vkim_dialogs_header_filter_unread else R.string.vkim_dialogs_title)
        engine.runCmd(DialogsGetCmd(filter), disposables) {
            dialogs = it
            show()
        }
    }

    private fun show() {
        // An empty query matches every name, so shown then equals dialogs.
        shown = dialogs.filter { names.format(it.dialog, it.profiles).contains(query, ignoreCase = true) }
        adapter.notifyDataSetChanged()
    }

    private fun open(screen: Class<out FragmentImpl>): Boolean {
        Navigator(screen).open(requireContext())
        return true
    }

    private fun askChatTitle(item: Item) {
        VkAlertDialog.Builder(requireContext()).withInput().setTitle(item.title).setHint(R.string.vkim_chat_title)
            .setPositiveButton(R.string.vkim_create, { _, title -> createChat(title.toString(), item.isCasper) }, true).show()
    }

    private fun createChat(title: String, casper: Boolean) {
        // The created chat's id goes through the same open as a row, so a pending forward lands in
        // it too.
        engine.runCmd(ChatCreateCmd(title, casper), disposables) { open(DialogExt(EntityValue(Dialog(it)), ProfilesSimpleInfo())) }
    }

    private fun open(dialog: DialogExt) {
        // Forward ids are read from the arguments on every open; null means a normal opening.
        val forward = arguments?.getIntArray(ImDialogFragment.FWD_MSG_IDS)
        if (forward == null) {
            ImBridge.instance.getNavigator().openDialog(requireContext(), dialog)
        } else {
            Navigator(ImDialogFragment::class.java).apply {
                args.putInt(ImDialogFragment.DIALOG_ID, dialog.dialog.id)
                args.putIntArray(ImDialogFragment.FWD_MSG_IDS, forward)
            }.open(requireContext())
            // This screen closes after the forward is handed to the dialog screen.
            finish()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        popup.updateAll()
        disposables.clear()
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        /**
         * Lazy, so requireContext is called at the first bind rather than when the adapter is
         * built along with the fragment.
         */
        private val timeFormatter by lazy { DialogTimeFormatter(requireContext()) }
        private val msgFormatter by lazy { MsgToTextFormatter(requireContext()) }
        /**
         * One buffer is reused for every row's time and emptied before each fill.
         */
        private val time = StringBuffer()

        override fun getItemCount() = shown.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.vkim_dialogs_item, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val ext = shown[position]
            val dialog = ext.dialog
            val view = holder.itemView
            view.findViewById<TextView>(R.id.title).text = names.format(dialog, ext.profiles)
            val last = dialog.lastMsg
            view.findViewById<TextView>(R.id.text).text =
                last?.let { msgFormatter.formatMessage(it, ProfilesInfo(ext.profiles), engine.getConfig().getMember()).trim() }
            time.setLength(0)
            last?.let { timeFormatter.formatDialogTime(it.time, time) }
            // With no last message the buffer stays empty, so the time is blank.
            view.findViewById<TextView>(R.id.time).text = time
            val unread = view.findViewById<TextView>(R.id.unread)
            unread.text = dialog.unreadCount.toString()
            // The count is hidden at zero, although its text is still set.
            unread.setVisible(dialog.unreadCount > 0)
            // Goes through open, so rows honour a pending forward as well.
            view.setOnClickListener { open(ext) }
        }
    }
}
