package com.vk.newsfeed.posting.viewpresenter.poster

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter
import com.vk.newsfeed.posting.dto.PosterBackground
import com.vk.newsfeed.views.poster.PosterBackgroundView

/** The poster's backgrounds, a page each (a null one is plain). */
class PosterBackgroundPagerAdapter : PagerAdapter() {

    private val backgrounds = ArrayList<PosterBackground?>()

    /** The background at [position]. */
    fun getBackground(position: Int): PosterBackground? = backgrounds.getOrNull(position)

    fun addBackground(background: PosterBackground) {
        backgrounds.add(background)
        notifyDataSetChanged()
    }

    /** The position of the first background that [predicate] accepts, or -1. */
    fun indexOfFirst(predicate: (PosterBackground) -> Boolean): Int = backgrounds.indexOfFirst { it != null && predicate(it) }

    /** The page to show for [index]: the nearest there is. */
    fun nearestPosition(index: Int): Int = index.coerceIn(0, maxOf(backgrounds.size - 1, 0))

    fun setBackgrounds(list: List<PosterBackground?>) {
        backgrounds.clear()
        backgrounds.addAll(list)
        notifyDataSetChanged()
    }

    /** Gives the background [id] its picture [data]. */
    fun setBackgroundData(id: Int, data: String) {
        backgrounds.filterNotNull().filter { it.id == id }.forEach { it.data = data }
        notifyDataSetChanged()
    }

    override fun getCount() = backgrounds.size

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = PosterBackgroundView(container.context)
        view.bind(backgrounds[position])
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, item: Any) {
        container.removeView(item as View)
    }

    override fun isViewFromObject(view: View, item: Any) = view === item

    /** The pages are made again when the backgrounds change. */
    override fun getItemPosition(item: Any) = POSITION_NONE
}
