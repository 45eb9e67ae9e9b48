package com.vk.core.dialogs.actionspopup

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.recyclerview.widget.RecyclerView

/** A list of actions that pops up below the view it is anchored on. */
class ActionsPopup private constructor(private val anchor: View, private val window: PopupWindow) {

    fun show() {
        window.showAsDropDown(anchor)
    }

    fun dismiss() {
        window.dismiss()
    }

    fun setOnDismissListener(listener: () -> Unit) {
        window.setOnDismissListener { listener() }
    }

    /** Builds the popup on [anchor]; [focusable]: it takes the keys and closes on a touch outside. */
    class Builder(private val anchor: View, private val focusable: Boolean) {

        private var adapter: RecyclerView.Adapter<*>? = null

        /** The rows: the adapter's items, all of them made at once. */
        fun setAdapter(adapter: RecyclerView.Adapter<*>): Builder {
            this.adapter = adapter
            return this
        }

        @Suppress("UNCHECKED_CAST")
        fun build(): ActionsPopup {
            val list = LinearLayout(anchor.context)
            list.orientation = LinearLayout.VERTICAL
            list.setBackgroundColor(Color.WHITE)
            (adapter as RecyclerView.Adapter<RecyclerView.ViewHolder>?)?.let { adapter ->
                for (position in 0 until adapter.itemCount) {
                    val holder = adapter.onCreateViewHolder(list, adapter.getItemViewType(position))
                    adapter.onBindViewHolder(holder, position)
                    list.addView(holder.itemView)
                }
            }
            val window = PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, focusable)
            return ActionsPopup(anchor, window)
        }
    }
}
