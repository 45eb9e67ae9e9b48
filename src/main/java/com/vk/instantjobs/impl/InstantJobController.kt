/*
 * Ties each job's life to its stored row. The row id keys the run in [runs], and it is the row
 * deleted when the run ends for good. Each JobRun loops over [InstantJob.onExecute] on an executor
 * thread, following the job's retry count and delays. On its way out, a JobRun removes itself from
 * [runs] and opens its [JobRun.stopped] latch, which [cancel] returns and [release] waits on.
 * Stopping sets a flag and interrupts the run's thread, so a job sees it between tries, in its
 * delay, or if its own work reacts to the interrupt.
 */
package com.vk.instantjobs.impl

import android.content.Context
import com.vk.instantjobs.InstantJob
import com.vk.instantjobs.components.appstate.DefaultAppStateDetector
import com.vk.instantjobs.components.async.DefaultAsyncExecutor
import com.vk.instantjobs.defaults.serializers.DefaultSerializersProvider
import com.vk.instantjobs.defaults.sleeper.DefaultSleeper
import com.vk.instantjobs.defaults.storage.DefaultStorageManager
import com.vk.instantjobs.defaults.time.TimeProvider
import com.vk.instantjobs.utils.LoggerController
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService

/**
 * The job engine: each job is stored, then run on its own thread and tried again after a failure as the job's
 * rules say; it is deleted when it is done, has failed for good or is cancelled. [start] runs the jobs a former
 * controller or run of the app left stored. [release] stops the running jobs, which stay stored.
 * Its public calls come from the manager's single internal thread.
 */
internal class InstantJobController(
    context: Context,
    databaseName: String,
    private val serializers: DefaultSerializersProvider,
    appStateDetector: DefaultAppStateDetector,
    private val storage: DefaultStorageManager,
    private val asyncExecutor: DefaultAsyncExecutor,
    notifyBuilderExecutor: ExecutorService,
    private val timeProvider: TimeProvider,
    private val sleeper: DefaultSleeper,
    private val logger: LoggerController,
    private val payload: Any?
) {

    private val runs = ConcurrentHashMap<Long, JobRun>()

    fun start(cause: Throwable) {
        logger.log("start controller: ${cause.message}")
        for (stored in storage.getAll()) {
            val serializer = serializers.get(stored.type)
            // A stored job whose class has no serializer yet is only logged and keeps its row for
            // a later start.
            if (serializer == null) {
                logger.error("no serializer for stored job ${stored.type}", cause)
            } else {
                run(stored.id, serializer.deserialize(stored.data), cause)
            }
        }
    }

    fun submit(job: InstantJob, cause: Throwable) {
        val type = job.javaClass.name
        val serializer = serializers.get(type)
        if (serializer == null) {
            logger.error("no serializer for job $type", cause)
            return
        }
        // The job is stored before it starts, so a run cut short by release or the process ending
        // is found again by [start].
        run(storage.insert(type, serializer.serialize(job)), job, cause)
    }

    fun cancel(message: String, condition: (InstantJob) -> Boolean): List<CountDownLatch> {
        val cancelled = runs.values.filter { condition(it.job) }
        for (run in cancelled) {
            logger.log("cancel ${run.job}: $message")
            // The row is deleted before the stop, so even a run that then fails ends with no row.
            storage.delete(run.id)
            run.stop()
        }
        return cancelled.map { it.stopped }
    }

    fun release() {
        logger.log("release controller")
        val running = runs.values.toList()
        running.forEach { it.stop() }
        // All runs are asked to stop first and then waited for, so they wind down side by side.
        running.forEach { it.stopped.await() }
    }

    private fun run(id: Long, job: InstantJob, cause: Throwable) {
        val run = JobRun(id, job, cause)
        runs[id] = run
        asyncExecutor.execute(run)
    }

    private inner class JobRun(val id: Long, val job: InstantJob, val cause: Throwable) : Runnable {

        val stopped = CountDownLatch(1)

        @Volatile
        private var stopRequested = false
        private var thread: Thread? = null

        /** A stopped job that was cancelled is already deleted; one that was released stays stored. */
        fun stop() {
            synchronized(this) {
                stopRequested = true
                thread?.interrupt()
            }
        }

        override fun run() {
            try {
                // The thread is set under the lock, so [stop] either interrupts it or, if stop
                // came first, leaves stopRequested for the loop to see.
                synchronized(this) {
                    thread = Thread.currentThread()
                }
                execute()
            } finally {
                synchronized(this) {
                    thread = null
                }
                runs.remove(id)
                stopped.countDown()
            }
        }

        private fun execute() {
            var attempt = 0
            while (!stopRequested) {
                val startTime = timeProvider.currentTimeMillis()
                try {
                    job.onExecute(payload)
                    logger.log("$job done in ${timeProvider.currentTimeMillis() - startTime} ms")
                    storage.delete(id)
                    return
                } catch (e: Throwable) {
                    // A failure after a stop is taken as the stop itself: the run ends without
                    // deleting, so a released job stays stored.
                    if (stopRequested) {
                        return
                    }
                    // attempt counts the retries so far. With getMaxRetries() 2, the first two
                    // failures sleep getRetryDelayMs(1) and then (2). The third failure finds
                    // attempt 2, gives up and logs 3 tries.
                    if (attempt >= job.getMaxRetries()) {
                        logger.error("$job failed after ${attempt + 1} tries, submitted by: ${cause.message}", e)
                        storage.delete(id)
                        return
                    }
                }
                attempt++
                try {
                    sleeper.sleep(job.getRetryDelayMs(attempt))
                } catch (e: InterruptedException) {
                    return
                }
            }
        }
    }
}
