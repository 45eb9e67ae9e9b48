/*
 * Two adapters for search suggestions: one row per suggested query, and a header with zero or one
 * row. Both use a shared holder around the platform's simple_list_item_1 layout. The list adapter
 * replaces its whole list and redraws every row. The header tracks only whether it has an item,
 * inserting or removing its single row when that changes.
 */
package com.vk.music.view.search.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vtosters.lite.R

private class TextHolder(parent: ViewGroup) : RecyclerView.ViewHolder(
    LayoutInflater.from(parent.context).inflate(android.R.layout.simple_list_item_1, parent, false)) {
    val text: TextView = itemView.findViewById(android.R.id.text1)
}

/** The queries suggested; a tap hands the query to [onClick]. */
class SearchSuggestionsAdapter(private val onClick: (String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<String> = emptyList()

    fun setItems(items: List<String>?) {
        // toList makes a copy, so later changes to the caller's list don't reach the rows; null
        // gives an empty list.
        this.items = items.orEmpty().toList()
        notifyDataSetChanged()
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TextHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TextHolder).text.text = items[position]
        // The tap reads items by the bound position at tap time; setItems redraws every row, so
        // the position matches the current list.
        holder.itemView.setOnClickListener { onClick(items[position]) }
    }
}

/**
 * The header of a list of suggestions, shown while it has an item: the recent searches' one, which clears them on a
 * tap ([onClick]), or the recommendations' one.
 */
class MusicSearchSuggestionsHeaderAdapter(private val onClick: View.OnClickListener? = null) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var item: Any? = null

    fun setItem(item: Any?) {
        // Notifies only on a switch between null and non-null. Swapping one item for another keeps
        // the count at 1 and posts nothing.
        if ((this.item == null) != (item == null)) {
            if (item == null) notifyItemRemoved(0) else notifyItemInserted(0)
        }
        this.item = item
    }

    override fun getItemCount() = if (item == null) 0 else 1

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = TextHolder(parent)

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as TextHolder).text.setText(if (onClick == null) R.string.music_search_recommendations else R.string.music_search_recent)
        holder.itemView.setOnClickListener(onClick)
    }
}
