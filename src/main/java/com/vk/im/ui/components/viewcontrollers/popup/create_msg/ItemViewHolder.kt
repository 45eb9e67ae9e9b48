/*
 * Base list row holder that remembers the bound item and its click callback so a tap reports the
 * current item; bind sets both and clear drops them.
 */
package com.vk.im.ui.components.viewcontrollers.popup.create_msg

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.extensions.setOnClick

abstract class ItemViewHolder<T : Item>(view: View) : RecyclerView.ViewHolder(view) {
    private var item: T? = null
    private var listener: ((T) -> Unit)? = null

    init {
        // Set once per holder; a tap before bind or after clear finds a null item and does
        // nothing.
        itemView.setOnClick {
            item?.let { listener?.invoke(it) }
        }
    }

    open fun bind(item: T, listener: (T) -> Unit) {
        this.item = item
        this.listener = listener
    }

    open fun clear() {
        this.item = null
        this.listener = null
    }
}
