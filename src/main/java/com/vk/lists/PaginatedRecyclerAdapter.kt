package com.vk.lists

import androidx.recyclerview.widget.RecyclerView

/** An adapter that shows the items of another one, [wrappedAdapter], with rows of its own around them. */
abstract class PaginatedRecyclerAdapter<T : RecyclerView.Adapter<*>>(val wrappedAdapter: T) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>()
