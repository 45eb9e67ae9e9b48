/*
 * Shows one dialog filter row in a list (icon, label and selection mark) and reports taps with the
 * bound filter. create inflates the row layout. bind stores the filter and callback and picks
 * resources for the filter. clear drops both so a recycled row stops reporting taps.
 */
package com.vk.im.ui.components.viewcontrollers.popup.dialogs_filter

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vk.core.util.getLayoutInflater
import com.vk.extensions.onClick
import com.vk.im.engine.models.dialogs.DialogsFilter
import com.vk.im.ui.R

class DialogFilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    private val iconView: ImageView = itemView.findViewById(R.id.icon)
    private val labelView: TextView = itemView.findViewById(R.id.label)
    private val selectionView: ImageView = itemView.findViewById(R.id.selection)

    private var filter: DialogsFilter? = null
    private var listener: ((DialogsFilter) -> Unit)? = null

    init {
        // Reports the filter from the latest bind; after clear both are null and the tap is
        // ignored.
        itemView.onClick { filter?.let { listener?.invoke(it) } }
    }

    fun bind(filter: DialogsFilter, selected: Boolean, listener: (DialogsFilter) -> Unit) {
        this.filter = filter
        this.listener = listener

        val context = itemView.context
        // Any filter other than ALL or UNREAD throws here, after filter and listener are stored
        // but before any view changes.
        val iconResId = when (filter) {
            DialogsFilter.ALL -> R.drawable.ic_message_outline_28
            DialogsFilter.UNREAD -> R.drawable.ic_message_unread_outline_28
            else -> throw UnsupportedOperationException("Unsupported filter: $filter")
        }
        val textResId = when (filter) {
            DialogsFilter.ALL -> R.string.vkim_dialogs_header_filter_all
            DialogsFilter.UNREAD -> R.string.vkim_dialogs_header_filter_unread
            else -> throw UnsupportedOperationException("Unsupported filter: $filter")
        }
        // The label text also serves as the row's accessibility description.
        itemView.contentDescription = context.getString(textResId)

        iconView.setImageResource(iconResId)
        labelView.setText(textResId)
        // INVISIBLE keeps the mark's space, so the row layout is the same whether or not it is
        // selected.
        selectionView.visibility = if (selected) View.VISIBLE else View.INVISIBLE
    }

    fun clear() {
        this.filter = null
        this.listener = null
    }

    companion object {
        fun create(group: ViewGroup): DialogFilterViewHolder {
            val context = group.context
            // attachToRoot is false because the RecyclerView adds the view itself; the parent
            // supplies only layout params.
            val view = context.getLayoutInflater().inflate(
                R.layout.vkim_dialogs_toolbar_filters_item,
                group,
                false
            )
            return DialogFilterViewHolder(view)
        }
    }
}
