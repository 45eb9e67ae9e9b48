/*
 * The view type is the index of the first registered class the item is an instance of, so one
 * factory builds every holder of that type.
 */
package com.vk.im.ui.views.adapter_delegate

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** A holder of one kind of list item. */
abstract class ListItemViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
    val context: Context get() = itemView.context

    abstract fun bind(item: T)
}

/** Shows [items], each in the holder of its class; holders keep state in [sharedState], cleared by new items unless [keepsState]. */
open class DelegationAdapter(private val keepsState: Boolean) : RecyclerView.Adapter<ListItemViewHolder<Any>>() {
    /**
     * The first match wins, so a subclass must be registered before its supertype.
     */
    private val types = ArrayList<Pair<Class<*>, (ViewGroup) -> ListItemViewHolder<*>>>()
    private val state = Bundle()

    var items: List<Any> = emptyList()
        set(value) {
            field = value
            if (!keepsState) state.clear()
            // Every row is rebound; there is no diffing.
            notifyDataSetChanged()
        }

    fun sharedState(): Bundle = state

    fun <T> register(type: Class<T>, create: (ViewGroup) -> ListItemViewHolder<T>) {
        types += type to create
    }

    override fun getItemCount() = items.size

    /**
     * An item of no registered class gives -1, and types[-1] in onCreateViewHolder then throws.
     */
    override fun getItemViewType(position: Int) = types.indexOfFirst { it.first.isInstance(items[position]) }

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = types[viewType].second(parent) as ListItemViewHolder<Any>

    override fun onBindViewHolder(holder: ListItemViewHolder<Any>, position: Int) = holder.bind(items[position])
}
