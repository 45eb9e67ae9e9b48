package com.vk.newsfeed.posting.popup

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.ItemClickListener
import com.vtosters.lite.R

/** An item of a popup menu: what it does ([id]) and its [text]. */
class PopupMenuItem(val id: Int, val text: String)

/** The rows of a popup menu, a text each; a click on one goes to [listener]. */
class PopupMenuAdapter(private val listener: ItemClickListener<PopupMenuItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<PopupMenuItem> = emptyList()

    fun setItems(items: List<PopupMenuItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder =
        object : RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.actions_popup_item, parent, false)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder.itemView as TextView).text = item.text
        holder.itemView.setOnClickListener { listener.onItemClick(item, position) }
    }
}
