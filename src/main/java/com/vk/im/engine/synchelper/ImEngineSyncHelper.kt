package com.vk.im.engine.synchelper

import android.os.Handler
import android.os.Looper
import com.vk.im.engine.ImEngine
import com.vk.im.engine.commands.dialogs.DialogsGetCmd
import com.vk.im.engine.models.Source
import com.vk.im.engine.models.dialogs.DialogsFilter
import com.vk.im.engine.models.sync.ImBgSyncMode
import com.vk.log.L

/**
 * Keeps the messenger's background sync that other apps start and stop: while it runs, the engine refreshes the
 * dialogs and their last messages from the server every [SYNC_PERIOD_MS].
 */
object ImEngineSyncHelper : SyncCmdHandler {
    private const val SYNC_PERIOD_MS = 30_000L
    private val mainHandler = Handler(Looper.getMainLooper())

    private val refresh = object : Runnable {
        override fun run() {
            ImEngine.instance.submit(DialogsGetCmd(DialogsFilter.MAIN, Source.NETWORK))
            mainHandler.postDelayed(this, SYNC_PERIOD_MS)
        }
    }

    /** The running background sync's mode; null when none runs. */
    @Volatile
    var syncMode: ImBgSyncMode? = null
        private set

    override fun onStartSync(senderPackageName: String, mode: ImBgSyncMode, cause: SyncStartCause) {
        L.log("background sync $mode started by $senderPackageName: $cause")
        syncMode = mode
        mainHandler.removeCallbacks(refresh)
        mainHandler.post(refresh)
    }

    override fun onStopSync(senderPackageName: String, cause: SyncStopCause) {
        mainHandler.post(StopSyncRunnable(cause))
    }

    fun stopSync(cause: SyncStopCause) {
        L.log("background sync stopped: $cause")
        syncMode = null
        mainHandler.removeCallbacks(refresh)
    }
}
