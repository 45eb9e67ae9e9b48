/*
 * Header row for the recent list; its only behavior is the clear button, which calls
 * onClearRecentClick.
 */
package com.vk.im.ui.components.msg_search.vc

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.vk.extensions.setOnClick
import com.vk.im.ui.R
import com.vk.im.ui.views.adapter_delegate.ListItemViewHolder

class VhRecentTitle private constructor(
    view: View,
    private val callback: VcCallback
) : ListItemViewHolder<RecentTitleModel>(view) {

    private val clearBtn: View = view.findViewById(R.id.vkim_recent_clear)

    /**
     * Empty because the header shows no model data.
     */
    override fun bind(models: RecentTitleModel) {}

    /**
     * The click is wired once at construction since it does not depend on any bound model.
     */
    init {
        clearBtn.setOnClick {
            callback.onClearRecentClick()
        }
    }

    companion object factory {
        fun create(inflater: LayoutInflater, group: ViewGroup, callback: VcCallback): VhRecentTitle {
            val view = inflater.inflate(R.layout.vkim_search_recent_title_vh, group, false)
            return VhRecentTitle(view, callback)
        }
    }
}
