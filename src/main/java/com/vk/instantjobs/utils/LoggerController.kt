package com.vk.instantjobs.utils

import com.vk.instantjobs.InstantJobLogLevel
import com.vk.instantjobs.InstantJobLogger
import com.vk.instantjobs.components.appstate.AppState
import com.vk.instantjobs.components.appstate.AppStateDetector

/** Hands on to the app's logger what is at or above the log level; it logs the app state too. */
class LoggerController(
    private val logger: InstantJobLogger,
    private val logLevel: InstantJobLogLevel
) : AppStateDetector.Listener {

    fun log(message: String) {
        write(InstantJobLogLevel.DEBUG, message, null)
    }

    fun error(message: String, error: Throwable?) {
        write(InstantJobLogLevel.ERROR, message, error)
    }

    override fun onStateChanged(state: AppState) {
        log("app state: $state")
    }

    private fun write(level: InstantJobLogLevel, message: String, error: Throwable?) {
        if (level >= logLevel) {
            logger.log(level, message, error)
        }
    }
}
