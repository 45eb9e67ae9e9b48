package com.vk.lists

import androidx.recyclerview.widget.RecyclerView
import me.grishka.appkit.utils.MergeRecyclerAdapter

object MergedAdapter {
    /** The rows of [adapters], one adapter's after another's. */
    @JvmStatic
    fun of(vararg adapters: RecyclerView.Adapter<*>): RecyclerView.Adapter<*> = MergeRecyclerAdapter().apply { adapters.forEach { addAdapter(it) } }
}
