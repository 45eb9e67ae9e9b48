/*
 * Wraps a Long sort key ordered by numeric value, with the Long extremes as shared start and end
 * sentinels; WeightRange pairs two weights as bounds.
 */
package com.vk.im.engine.models

import com.vk.im.engine.models.messages.Msg

/** The sort key of the history: messages and dialogs are ordered by it. */
data class Weight(val value: Long) : Comparable<Weight> {

    constructor(msg: Msg) : this(msg.getWeight().value)

    fun isMin(): Boolean = value == Long.MIN_VALUE

    fun isMax(): Boolean = value == Long.MAX_VALUE

    override fun compareTo(other: Weight): Int = value.compareTo(other.value)

    companion object {
        private val MIN = Weight(Long.MIN_VALUE)
        private val MAX = Weight(Long.MAX_VALUE)

        fun start(): Weight = MIN

        fun end(): Weight = MAX

        // Returns the same sentinel as end().
        fun max(): Weight = MAX
    }
}

class WeightRange(val from: Weight, val to: Weight)
