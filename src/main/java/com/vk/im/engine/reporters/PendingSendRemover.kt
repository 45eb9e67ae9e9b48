/*
 * Runnable that cancels every handler callback tokened by MsgSendReporter and removes this
 * peer/local pending entry.
 */
package com.vk.im.engine.reporters

internal class PendingSendRemover(private val listener: MsgSendReporter.Listener, private val peerId: Int, private val localId: Int) : Runnable {
    override fun run() {
        MsgSendReporter.reporterHandler.removeCallbacksAndMessages(MsgSendReporter)
        MsgSendReporter.pending.remove(MsgSendReporter.key(peerId, localId))
    }
}
