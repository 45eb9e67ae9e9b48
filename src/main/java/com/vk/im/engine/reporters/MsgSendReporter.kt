package com.vk.im.engine.reporters

import android.os.Handler
import android.os.Looper
import java.util.concurrent.ConcurrentHashMap

/** Keeps the pending reports on messages being sent; its handler posts their callbacks with itself as token. */
object MsgSendReporter {
    val reporterHandler = Handler(Looper.getMainLooper())

    /** The listener of each pending report, by [key]. */
    val pending = ConcurrentHashMap<Long, Listener>()

    fun key(peerId: Int, localId: Int): Long = (peerId.toLong() shl 32) or (localId.toLong() and 0xffffffffL)

    /** Hears of a message's send. */
    interface Listener
}
