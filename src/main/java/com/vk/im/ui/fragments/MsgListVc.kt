package com.vk.im.ui.fragments

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.concurrent.VkExecutors
import com.vk.core.util.RxUtil
import com.vk.core.util.Screen
import com.vk.core.util.resolveColor
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.messages.MsgHistoryGetCmd
import com.vk.im.engine.events.OnMsgsChangedEvent
import com.vk.im.engine.models.ProfilesInfo
import com.vk.im.engine.models.dialogs.DialogExt
import com.vk.im.engine.models.messages.Msg
import com.vk.im.ui.formatters.DisplayNameFormatter
import com.vk.im.ui.formatters.MsgToTextFormatter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.rxkotlin.addTo

/**
 * The dialog's messages in [container], oldest first, each as its sender and its text: a click selects a message
 * or unselects it, a long click on one's own edits it. The screen's plainest message list.
 */
class MsgListVc(
    container: ViewGroup,
    private val engine: ImEngine,
    private var dialog: DialogExt,
    private val onSelected: (List<Msg>) -> Unit,
    private val onEdit: (Msg) -> Unit
) {
    private val list = RecyclerView(container.context)
    private val formatter = MsgToTextFormatter(container.context)
    private val names = DisplayNameFormatter()
    private val disposables = CompositeDisposable()
    private var msgs: List<Msg> = emptyList()
    private val selected = LinkedHashSet<Int>()

    init {
        list.layoutManager = LinearLayoutManager(container.context).apply { stackFromEnd = true }
        list.adapter = Adapter()
        list.itemAnimator = null
        container.addView(list, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        engine.observeEvents().filter { it is OnMsgsChangedEvent }.observeOn(AndroidSchedulers.mainThread())
            .subscribe { load() }.addTo(disposables)
        load()
    }

    fun setDialog(dialog: DialogExt) {
        this.dialog = dialog
        list.adapter?.notifyDataSetChanged()
    }

    fun clearSelection() {
        selected.clear()
        list.adapter?.notifyDataSetChanged()
    }

    /** Leaves room for the banners over the list. */
    fun setTopPadding(padding: Int) = list.setPadding(0, padding, 0, 0)

    fun release() = disposables.dispose()

    private fun load() {
        engine.submitSingle(MsgHistoryGetCmd(dialog.dialog.id)).subscribeOn(VkExecutors.cacheScheduler())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                msgs = it
                selected.retainAll(it.map { msg -> msg.localId })
                list.adapter?.notifyDataSetChanged()
            }, RxUtil.errorConsumer()).addTo(disposables)
    }

    private inner class Adapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = msgs.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(TextView(parent.context).apply {
            setPadding(Screen.dp(16), Screen.dp(8), Screen.dp(16), Screen.dp(8))
        }) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val msg = msgs[position]
            val view = holder.itemView as TextView
            val me = engine.getConfig().getMember()
            view.text = names.format(msg.from, dialog.profiles) + "\n" +
                formatter.formatMessage(msg, ProfilesInfo(dialog.profiles), me)
            view.setBackgroundColor(if (msg.localId in selected) view.context.resolveColor(android.R.attr.colorControlHighlight) else 0)
            view.setOnClickListener {
                if (!selected.remove(msg.localId)) selected.add(msg.localId)
                notifyItemChanged(holder.adapterPosition)
                onSelected(msgs.filter { it.localId in selected })
            }
            view.setOnLongClickListener {
                if (msg.from == me) onEdit(msg)
                msg.from == me
            }
        }
    }
}
