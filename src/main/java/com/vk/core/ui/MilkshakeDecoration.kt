package com.vk.core.ui

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.Screen

/** Sets the adapter's items apart as cards: a gap around each, none around the last, which spans the row. */
class MilkshakeDecoration : RecyclerView.ItemDecoration() {

    private var adapter: RecyclerView.Adapter<*>? = null
    private val gap = Screen.dp(4)

    fun setAdapter(adapter: RecyclerView.Adapter<*>?) {
        this.adapter = adapter
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position != RecyclerView.NO_POSITION && position < (adapter?.itemCount ?: 0) - 1) {
            outRect.set(gap, gap, gap, gap)
        }
    }
}
