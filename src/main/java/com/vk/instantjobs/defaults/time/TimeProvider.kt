package com.vk.instantjobs.defaults.time

/** The clock of the job manager. */
class TimeProvider {

    fun currentTimeMillis(): Long = System.currentTimeMillis()
}
