package com.vk.lists

import androidx.recyclerview.widget.RecyclerView

/** A RecyclerView adapter over a [ListDataSet]: it shows the set's items and follows its changes. */
abstract class SimpleAdapter<T, VH : RecyclerView.ViewHolder>(val dataSet: ListDataSet<T>) : RecyclerView.Adapter<VH>() {

    init {
        dataSet.registerObserver(object : ListDataSet.Observer {
            override fun onChanged() = notifyDataSetChanged()
            override fun onRangeInserted(start: Int, count: Int) = notifyItemRangeInserted(start, count)
            override fun onRangeRemoved(start: Int, count: Int) = notifyItemRangeRemoved(start, count)
        })
    }

    override fun getItemCount(): Int = dataSet.size()
}
