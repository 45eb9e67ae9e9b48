package com.vk.im.engine.events

import com.vk.im.engine.models.ProfilesSimpleInfo

/** Profiles were stored: their new values. */
class OnProfilesUpdatedEvent(val profiles: ProfilesSimpleInfo) : Event()

/** The attachment [localId] uploads: [progress] of [max]. */
class OnAttachUploadProgressEvent(val localId: Int, val progress: Int, val max: Int) : Event()

/** The upload of the attachment [localId] failed. */
class OnAttachUploadFailedEvent(val localId: Int) : Event()
