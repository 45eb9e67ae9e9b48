package com.vk.instantjobs.components.async

import com.vk.instantjobs.InstantJobLogLevel
import com.vk.instantjobs.InstantJobLogger
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** The threads jobs run on, one per running job; a task's throw is logged as an error. */
class DefaultAsyncExecutor(private val name: String, private val logger: InstantJobLogger) {

    private val threadCount = AtomicInteger()
    private val executor = Executors.newCachedThreadPool { r ->
        Thread(r, "$name-jobs-async-${threadCount.incrementAndGet()}")
    }

    fun execute(task: Runnable) {
        executor.execute {
            try {
                task.run()
            } catch (e: Throwable) {
                logger.log(InstantJobLogLevel.ERROR, "async task of $name failed", e)
            }
        }
    }

    /** Interrupts the running jobs and waits for their threads to end. */
    fun release() {
        executor.shutdownNow()
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS)
    }
}
