package com.vk.im.engine.commands

import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.internal.causation.CauseProducer

/** A command of the engine, run by its executor. */
abstract class ImEngineCmd<V> {
    /** Where the command was created: the cause attached to its failures. */
    private val creation = Throwable("${javaClass.simpleName} created here")

    /** The queue whose single thread runs the command, one after another; null runs it on the shared pool. */
    open val queueName: String? = null

    open fun getCauseProducer(): CauseProducer? = CauseProducer { creation }

    abstract fun onExecute(env: ImEnvironment): V
}
