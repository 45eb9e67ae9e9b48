/*
 * Keeps items in order and tells every registered observer of each change once it is applied,
 * either as a whole-list change or as a positioned range.
 */
package com.vk.lists

/** The items a list shows; the adapters that show them hear of each change. */
class ListDataSet<T> {

    private val items = ArrayList<T>()
    private val observers = ArrayList<Observer>()

    /**
     * A live read-only view of items rather than a copy, so it reflects later changes.
     */
    val list: List<T> get() = items

    /** What hears of the changes, by position. */
    interface Observer {
        fun onChanged()
        fun onRangeInserted(start: Int, count: Int)
        fun onRangeRemoved(start: Int, count: Int)
    }

    fun registerObserver(observer: Observer) {
        observers.add(observer)
    }

    fun size(): Int = items.size

    /**
     * Returns null for an out-of-range position instead of throwing.
     */
    fun getItem(position: Int): T? = items.getOrNull(position)

    fun setItems(newItems: List<T>) {
        items.clear()
        items.addAll(newItems)
        observers.forEach { it.onChanged() }
    }

    fun appendItems(newItems: List<T>) {
        // The start is taken before adding, e.g. 5 items plus 3 new ones report an insertion at 5
        // with count 3.
        val start = items.size
        items.addAll(newItems)
        observers.forEach { it.onRangeInserted(start, newItems.size) }
    }

    fun insertItems(position: Int, newItems: List<T>) {
        items.addAll(position, newItems)
        observers.forEach { it.onRangeInserted(position, newItems.size) }
    }

    fun removeRange(start: Int, count: Int) {
        // Removing at start each time works because later items shift down, e.g. start 2, count 3
        // removes the items at 2, 3 and 4.
        repeat(count) { items.removeAt(start) }
        observers.forEach { it.onRangeRemoved(start, count) }
    }

    fun clear() = setItems(emptyList())
}
