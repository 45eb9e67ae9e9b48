/*
 * Runnable that calls ImEngineSyncHelper.stopSync with its stored cause when run.
 */
package com.vk.im.engine.synchelper

internal class StopSyncRunnable(private val cause: SyncStopCause) : Runnable {
    override fun run() {
        ImEngineSyncHelper.stopSync(cause)
    }
}
