/*
 * Wraps one inflated layout in an adapter that holds zero or one row, so it can sit beside other
 * adapters and be toggled. setVisible posts an insert or a remove at position 0 only when
 * visibility actually flips.
 */
package com.vk.music.view.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView

/** One row, the view [layout] (its id set to [viewId] unless -1), shown while visible. */
class ViewAdapter(private val inflater: LayoutInflater, @LayoutRes private val layout: Int, private val viewId: Int) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var visible = false

    fun setVisible(visible: Boolean) {
        // Skipping repeated values keeps the notifications in step with getItemCount; a second
        // insert while the count is already 1 would not match.
        if (this.visible == visible) return
        this.visible = visible
        if (visible) notifyItemInserted(0) else notifyItemRemoved(0)
    }

    override fun getItemCount() = if (visible) 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(
        inflater.inflate(layout, parent, false).also { if (viewId != -1) it.id = viewId }) {}

    /**
     * Nothing is bound, because the row's content is fixed by its layout.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) = Unit
}
