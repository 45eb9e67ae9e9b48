/*
 * Shows a list of items in a RecyclerView, each row inflated from one layout and filled by a
 * Binder, while a row click reports its view, item and position to an optional listener. The
 * Builder collects the layout with its inflater, the binder and the listener, and setItems
 * replaces the whole data set and redraws every row.
 */
package com.vk.core.dialogs.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/** The items of a modal list, each shown in a view of one layout by a binder; a click goes to the listener. */
class ModalAdapter<T> private constructor(
    private val layout: Int,
    private val inflater: LayoutInflater,
    private val binder: Binder<T>,
    private val listener: OnItemClickListener<T>?
) : RecyclerView.Adapter<ModalAdapter.Holder>() {

    interface Binder<T> {
        fun bind(view: View, item: T, position: Int)
    }

    interface OnItemClickListener<T> {
        fun onItemClick(view: View, item: T, position: Int)
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view)

    private val items = ArrayList<T>()

    fun setItems(list: List<T>) {
        items.clear()
        items.addAll(list)
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(inflater.inflate(layout, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        binder.bind(holder.itemView, item, position)
        // The click captures the item and position bound here; since setItems rebinds all rows
        // through notifyDataSetChanged, these stay in step with the list.
        holder.itemView.setOnClickListener { listener?.onItemClick(it, item, position) }
    }

    class Builder<T> {
        private var layout = 0
        private var inflater: LayoutInflater? = null
        private var binder: Binder<T>? = null
        private var listener: OnItemClickListener<T>? = null

        fun setLayout(layout: Int, inflater: LayoutInflater) = apply {
            this.layout = layout
            this.inflater = inflater
        }

        fun setBinder(binder: Binder<T>) = apply { this.binder = binder }

        fun setOnItemClickListener(listener: OnItemClickListener<T>) = apply { this.listener = listener }

        /**
         * setLayout and setBinder must be called first, or the !! throws NullPointerException; the
         * click listener may stay unset.
         */
        fun build() = ModalAdapter(layout, inflater!!, binder!!, listener)
    }
}
