/*
 * View holders for the goods picker's list: the header holder keeps no views, while each good's
 * holder finds its image, title, description and price views once, when it is made, so binding
 * need not look them up again.
 */
package com.vk.market.picker

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.vk.market.common.ui.SquareImageView
import com.vtosters.lite.R

class GoodsPickerHeaderHolder(view: View) : RecyclerView.ViewHolder(view)

/** A good's row: its image, title and price. */
class GoodsPickerItemHolder(view: View) : RecyclerView.ViewHolder(view) {
    val image: SquareImageView = view.findViewById(R.id.image)
    val title: TextView = view.findViewById(R.id.title)
    val desc: TextView = view.findViewById(R.id.desc)
    val price: TextView = view.findViewById(R.id.price)
}
