/*
 * Turns commands arriving over an Android Messenger into SyncCmdHandler calls. A client binds via
 * getBinder(); each Message's data Bundle is routed by cmd_name, accepted only at cmd_version 1,
 * and forwarded only when all arguments parse. Once close() runs, later commands are dropped.
 */
package com.vk.im.engine.synchelper

import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import com.vk.im.engine.models.sync.ImBgSyncMode

class SyncCmdReader(private val handler: SyncCmdHandler) {
    /**
     * Built on first getBinder(); the no-arg Handler binds to that thread's Looper.
     */
    private val messenger: Messenger by lazy { Messenger(IncomingHandler(this)) }
    private var closed = false

    fun getBinder(): IBinder = messenger.binder!!

    fun close() {
        closed = true
    }

    private fun dispatchCommand(bundle: Bundle) {
        if (closed) return
        // An unknown or missing cmd_name is silently dropped.
        when (bundle.getString("cmd_name")) {
            "start_sync" -> handleStartSync(bundle)
            "stop_sync" -> handleStopSync(bundle)
        }
    }

    private fun handleStartSync(bundle: Bundle) {
        val cmdVersion = bundle.getInt("cmd_version")
        // getInt returns 0 when the key is absent, so an unversioned command is rejected too.
        if (cmdVersion != 1) return
        val senderPackageName = bundle.getString("args_sender_package_name")
        val syncMode = ImBgSyncMode.fromString(bundle.getString("args_sync_mode", ""))
        val cause = SyncStartCause.fromString(bundle.getString("args_cause", ""))
        // A missing sender or an unparsable mode or cause drops the command without notifying the
        // handler.
        if (senderPackageName != null && syncMode != null && cause != null) {
            handler.onStartSync(senderPackageName, syncMode, cause)
        }
    }

    private fun handleStopSync(bundle: Bundle) {
        val cmdVersion = bundle.getInt("cmd_version")
        if (cmdVersion != 1) return
        val senderPackageName = bundle.getString("args_sender_package_name")
        val cause = SyncStopCause.fromString(bundle.getString("args_cause", ""))
        if (senderPackageName != null && cause != null) {
            handler.onStopSync(senderPackageName, cause)
        }
    }

    private class IncomingHandler(private val reader: SyncCmdReader) : Handler() {
        override fun handleMessage(msg: Message) {
            reader.dispatchCommand(msg.data)
        }
    }
}
