package com.vk.im.engine.synchelper

import com.vk.im.engine.models.sync.ImBgSyncMode

/** Carries out the sync commands other apps send. */
interface SyncCmdHandler {
    fun onStartSync(senderPackageName: String, mode: ImBgSyncMode, cause: SyncStartCause)

    fun onStopSync(senderPackageName: String, cause: SyncStopCause)
}
