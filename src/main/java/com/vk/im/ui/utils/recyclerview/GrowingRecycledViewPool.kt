package com.vk.im.ui.utils.recyclerview

import androidx.recyclerview.widget.RecyclerView

/** A pool of recycled rows that keeps as many of a type as come back to it (not just five). */
class GrowingRecycledViewPool : RecyclerView.RecycledViewPool() {

    override fun putRecycledView(scrap: RecyclerView.ViewHolder) {
        val type = scrap.itemViewType
        setMaxRecycledViews(type, getRecycledViewCount(type) + 1)
        super.putRecycledView(scrap)
    }
}
