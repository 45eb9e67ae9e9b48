package com.vk.im.engine

import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.events.Event
import com.vk.im.engine.internal.causation.CauseProducer
import com.vk.im.engine.internal.storage.StorageManager

/** What the engine's commands and merge tasks work with: its storage, config, events and commands. */
interface ImEnvironment {
    fun storage(): StorageManager

    fun getStorageManager(): StorageManager = storage()

    fun getConfig(): ImConfig

    /** Notes the cause of a command about to run. */
    fun registerCause(producer: CauseProducer?)

    fun emitEvent(producer: CauseProducer?, event: Event)

    /** Runs [cmd] for [caller] on the calling thread and returns its result. */
    fun <V> submit(caller: Any, cmd: ImEngineCmd<V>): V
}
