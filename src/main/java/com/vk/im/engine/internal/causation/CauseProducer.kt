package com.vk.im.engine.internal.causation

import com.vk.core.util.attachCause

/** Produces the cause (where and why something began) attached to a later failure. */
fun interface CauseProducer {
    fun produceCause(): Throwable?
}

private val EMPTY = CauseProducer { null }

fun CauseProducer?.orEmpty(): CauseProducer = this ?: EMPTY

fun CauseProducer.withThrowable(throwable: Throwable): CauseWithThrowable = CauseWithThrowable(this, throwable)

/** A cause made of [throwable], with the cause of [parent] attached to it. */
class CauseWithThrowable(private val parent: CauseProducer, private val throwable: Throwable) {
    fun getCauseProducer(): CauseProducer = CauseProducer { throwable.apply { attachCause(parent.produceCause()) } }
}
