package com.vk.core.network

/**
 * The server's clock, in milliseconds: [setServerTime] records how far the server's clock is from
 * this device's, and server and client times convert by that offset.
 */
object TimeProvider {

    @Volatile
    private var serverOffset = 0L

    /** Records the server's current time (ms), as an answer of the server gives it. */
    @JvmStatic
    fun setServerTime(serverTimeMs: Long) {
        serverOffset = serverTimeMs - System.currentTimeMillis()
    }

    /** The current time on the server's clock, in ms. */
    @JvmStatic
    fun currentServerTime(): Long = System.currentTimeMillis() + serverOffset

    /** A server time (ms) as the same moment on this device's clock. */
    @JvmStatic
    fun toClientTime(serverTimeMs: Long): Long = serverTimeMs - serverOffset
}
