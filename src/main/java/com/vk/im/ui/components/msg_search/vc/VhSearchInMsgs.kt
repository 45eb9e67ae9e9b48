/*
 * Row that calls onSearchInMsgsClick when tapped; create inflates it from its own layout.
 */
package com.vk.im.ui.components.msg_search.vc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.extensions.setOnClick
import com.vk.im.ui.R
import com.vk.im.ui.views.adapter_delegate.ListItemViewHolder

class VhSearchInMsgs private constructor(
    view: View,
    private val callback: VcCallback
) : ListItemViewHolder<SearchInMsgsModel>(view) {

    /**
     * The model is ignored; the listener is only reattached on each bind.
     */
    override fun bind(models: SearchInMsgsModel) {
        itemView.setOnClick {
            callback.onSearchInMsgsClick()
        }
    }

    companion object factory {
        fun create(inflater: LayoutInflater, group: ViewGroup, callback: VcCallback): VhSearchInMsgs {
            val view = inflater.inflate(R.layout.vkim_search_search_in_msgs_vh, group, false)
            return VhSearchInMsgs(view, callback)
        }
    }
}
