package com.vk.im.engine.synchelper

import android.app.Service
import android.content.Intent
import android.os.IBinder

/** The bound service other apps send their sync commands to. */
class SyncCmdService : Service() {
    private val reader by lazy { SyncCmdReader(ImEngineSyncHelper) }

    override fun onBind(intent: Intent): IBinder = reader.getBinder()

    override fun onDestroy() {
        reader.close()
        super.onDestroy()
    }
}
