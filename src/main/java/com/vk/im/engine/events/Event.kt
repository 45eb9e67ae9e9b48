package com.vk.im.engine.events

import com.vk.im.engine.internal.causation.CauseProducer
import com.vk.im.engine.utils.collection.IntCollection

/** An event of the engine, heard through ImEngine.observeEvents(). */
abstract class Event

/** The stored history was found inconsistent; [cause] tells where. */
class OnHistoryCorruptionDetectedEvent(val cause: CauseProducer?) : Event()

/** Message rows (local ids) were created, updated or deleted in the storage. */
class OnMsgsChangedEvent(val created: IntCollection, val updated: IntCollection, val deleted: IntCollection) : Event()
