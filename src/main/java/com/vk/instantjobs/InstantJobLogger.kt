package com.vk.instantjobs

/** Where the job manager's log goes. */
fun interface InstantJobLogger {

    fun log(level: InstantJobLogLevel, message: String, error: Throwable?)
}
