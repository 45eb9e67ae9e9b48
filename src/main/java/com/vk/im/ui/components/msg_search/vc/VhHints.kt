/*
 * Search-list rows: one horizontal strip of dialog hints and two plain text rows. The strip shares
 * a RecycledViewPool supplied by its creator. It keeps its scroll position in a Bundle the creator
 * also supplies: every scroll saves the layout manager state under one key, and every bind
 * restores it. A re-bound or recycled strip therefore reopens at the offset it was last scrolled
 * to.
 */
package com.vk.im.ui.components.msg_search.vc

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.Screen
import com.vk.im.ui.R
import com.vk.im.ui.views.adapter_delegate.ListItemViewHolder

class VhHints private constructor(private val list: RecyclerView, private val state: Bundle, callback: VcCallback) :
    ListItemViewHolder<MsgSearchAdapterModels>(list) {
    private var model: MsgSearchAdapterModels? = null

    init {
        list.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        list.adapter = object : RecyclerView.Adapter<HintVh>() {
            // Reports zero items until the first bind, so the model!! in onBindViewHolder is
            // reached only after a model is set.
            override fun getItemCount() = model?.dialogs?.size ?: 0

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
                HintVh(LayoutInflater.from(parent.context).inflate(R.layout.vkim_search_hint_item, parent, false), callback)

            override fun onBindViewHolder(holder: HintVh, position: Int) = model!!.let { holder.bind(it.dialogs[position], it.enabled, it.profiles) }
        }
        list.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // State is saved on each scroll event, not when the holder is recycled, so the Bundle
            // always holds the latest offset.
            override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) = state.putParcelable(KEY, view.layoutManager!!.onSaveInstanceState())
        })
    }

    override fun bind(item: MsgSearchAdapterModels) {
        model = item
        list.adapter!!.notifyDataSetChanged()
        // Restoring after the data change lets the next layout scroll the new items to the saved
        // offset. With nothing saved, the list keeps its current position.
        state.getParcelable<Parcelable>(KEY)?.let { list.layoutManager!!.onRestoreInstanceState(it) }
    }

    companion object factory {
        private const val KEY = "hints"

        /**
         * Setting the shared pool lets hint item views be reused across every list that uses the
         * same pool.
         */
        fun create(inflater: LayoutInflater, group: ViewGroup, pool: RecyclerView.RecycledViewPool, state: Bundle, callback: VcCallback) =
            VhHints(RecyclerView(inflater.context).apply { setRecycledViewPool(pool) }, state, callback)
    }
}

class VhMsgSearchHint private constructor(view: TextView) : ListItemViewHolder<MsgSearchHintModel>(view) {
    override fun bind(item: MsgSearchHintModel) {
        (itemView as TextView).text = item.text
    }

    companion object factory {
        fun create(inflater: LayoutInflater, group: ViewGroup, callback: VcCallback) = VhMsgSearchHint(textRow(inflater))
    }
}

class VhOffline private constructor(view: TextView) : ListItemViewHolder<OfflineModel>(view) {
    /**
     * The offline text is set once at creation, so there is nothing to bind.
     */
    override fun bind(item: OfflineModel) {}

    companion object factory {
        fun create(inflater: LayoutInflater, group: ViewGroup, callback: VcCallback) =
            VhOffline(textRow(inflater).apply { setText(R.string.vkim_search_offline) })
    }
}

/**
 * A bare TextView with 16 dp side and 12 dp vertical padding, used by both text rows.
 */
private fun textRow(inflater: LayoutInflater) = TextView(inflater.context).apply {
    setPadding(Screen.dp(16), Screen.dp(12), Screen.dp(16), Screen.dp(12))
}
