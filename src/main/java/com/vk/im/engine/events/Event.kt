package com.vk.im.engine.events

import com.vk.im.engine.internal.causation.CauseProducer
import com.vk.im.engine.models.EntityIntMap
import com.vk.im.engine.models.Member
import com.vk.im.engine.models.dialogs.Dialog
import com.vk.im.engine.utils.collection.IntCollection

/** An event of the engine, heard through ImEngine.observeEvents(). */
abstract class Event

/** The stored history was found inconsistent; [cause] tells where. */
class OnHistoryCorruptionDetectedEvent(val cause: CauseProducer?) : Event()

/** Message rows (local ids) were created, updated or deleted in the storage. */
class OnMsgsChangedEvent(val created: IntCollection, val updated: IntCollection, val deleted: IntCollection) : Event()

/** Dialogs changed in the storage (their new values); [changerTag] names who changed them. */
class OnDialogsUpdatedEvent(val dialogs: EntityIntMap<Dialog>, val changerTag: String? = null) : Event()

/** [member] started typing ([isRecording]: recording a voice message) in the dialog, or stopped (member null). */
class OnDialogTypingEvent(val dialogId: Int, val member: Member?, val isRecording: Boolean = false) : Event()
