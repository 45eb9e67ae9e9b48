/*
 * Primitive int containers that avoid boxing. IntArrayList grows an array on demand, IntArraySet
 * rejects duplicates through a linear contains, and toIntCollection narrows Longs into a list.
 */
package com.vk.im.engine.utils.collection

/** A collection of primitive ints. */
interface IntCollection {
    fun size(): Int

    fun contains(value: Int): Boolean

    fun forEach(consumer: IntConsumer)

    fun interface IntConsumer {
        fun accept(value: Int)
    }
}

open class IntArrayList(capacity: Int = 8) : IntCollection {
    private var values = IntArray(capacity)
    private var count = 0

    open fun add(value: Int) {
        // Doubles the array when full, to at least 8, so a list built with capacity 0 grows to 8
        // on its first add.
        if (count == values.size) values = values.copyOf(maxOf(8, count * 2))
        values[count++] = value
    }

    fun removeAll(other: IntCollection) {
        // Compacts in place and keeps the order. Slots past the new count keep stale values that
        // count hides.
        var kept = 0
        for (i in 0 until count) {
            if (!other.contains(values[i])) values[kept++] = values[i]
        }
        count = kept
    }

    override fun size(): Int = count

    override fun contains(value: Int): Boolean = (0 until count).any { values[it] == value }

    override fun forEach(consumer: IntCollection.IntConsumer) {
        for (i in 0 until count) consumer.accept(values[i])
    }
}

/** An [IntArrayList] that keeps each value once. */
class IntArraySet : IntArrayList() {
    override fun add(value: Int) {
        if (!contains(value)) super.add(value)
    }
}

/**
 * toInt keeps the low 32 bits, so a Long outside the Int range wraps.
 */
fun Collection<Long>.toIntCollection(): IntCollection = IntArrayList(size).also { list -> forEach { list.add(it.toInt()) } }
