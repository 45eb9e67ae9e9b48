package com.vk.im.log

import com.vk.log.L

/** The messenger's logger. */
interface ImLogger {
    fun debug(msg: String)
    fun info(msg: String)
    fun error(msg: String, error: Throwable)
    fun error(error: Throwable)
}

object ImLoggerFactory {
    /** A logger that hands on to [L], each line led by [tag]. */
    fun create(tag: String): ImLogger = object : ImLogger {
        override fun debug(msg: String) = L.debug("$tag: $msg")
        override fun info(msg: String) = L.log("$tag: $msg")
        override fun error(msg: String, error: Throwable) = L.error("$tag: $msg", error)
        override fun error(error: Throwable) = L.error("$tag: $error", error)
    }
}
