package com.vk.im.engine.synchelper

import android.os.Handler
import android.os.Looper
import com.vk.im.engine.models.sync.ImBgSyncMode
import com.vk.log.L

/** Keeps the messenger's background sync that other apps start and stop. */
object ImEngineSyncHelper : SyncCmdHandler {
    private val mainHandler = Handler(Looper.getMainLooper())

    /** The running background sync's mode; null when none runs. */
    @Volatile
    var syncMode: ImBgSyncMode? = null
        private set

    override fun onStartSync(senderPackageName: String, mode: ImBgSyncMode, cause: SyncStartCause) {
        L.log("background sync $mode started by $senderPackageName: $cause")
        syncMode = mode
    }

    override fun onStopSync(senderPackageName: String, cause: SyncStopCause) {
        mainHandler.post(StopSyncRunnable(cause))
    }

    fun stopSync(cause: SyncStopCause) {
        L.log("background sync stopped: $cause")
        syncMode = null
    }
}
