package com.vk.instantjobs.defaults.sleeper

/** Waits between the tries of a job; an interrupt ends the wait with InterruptedException. */
class DefaultSleeper {

    fun sleep(ms: Long) {
        Thread.sleep(ms)
    }
}
