package com.vtosters.lite.fragments.market

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.vk.api.market.MarketGet
import com.vk.core.fragments.FragmentImpl
import com.vk.dto.common.Good
import com.vk.extensions.bindTo
import com.vk.log.L
import com.vk.market.common.GoodViewModel
import com.vk.market.picker.GoodsPickerAdapter
import com.vk.market.picker.GoodsPickerItemHolder
import com.vk.navigation.Navigator

/** The catalog of a market: the goods that its owner (a user, or a group as -id) sells. */
class MarketFragment : FragmentImpl() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val recyclerView = RecyclerView(requireContext())
        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        MarketGet(requireArguments().getInt(KEY_OWNER_ID), 0, MAX_GOODS).toUiObservable().subscribe({ goods ->
            recyclerView.adapter = GoodsAdapter(goods)
        }, { L.error(it) }).bindTo(this)
        return recyclerView
    }

    private class GoodsAdapter(private val goods: List<Good>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        private val rows = GoodsPickerAdapter()

        override fun getItemCount() = goods.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = rows.createViewHolder(parent) { }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) =
            rows.bindViewHolder(holder as GoodsPickerItemHolder, GoodViewModel(goods[position]))
    }

    class Builder(ownerId: Int) : Navigator(MarketFragment::class.java) {
        init {
            args.putInt(KEY_OWNER_ID, ownerId)
        }
    }

    companion object {
        private const val KEY_OWNER_ID = "owner_id"
        private const val MAX_GOODS = 100
    }
}
