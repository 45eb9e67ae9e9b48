/*
 * Runs engine commands either on the calling thread or on an executor chosen by the command's
 * queue name, using one shared cached pool when that name is null. Both paths register the
 * command's cause producer with the environment, then run onExecute inside a callable that logs
 * timing, may add a random delay and, on any throwable, attaches a cause, reports it and rethrows.
 * Named executors are built on first submit and kept in a map; shutdown stops and awaits every
 * executor, then resets the map and the shared pool.
 */
package com.vk.im.engine.internal

import androidx.annotation.VisibleForTesting
import com.vk.core.extensions.toStringSafe
import com.vk.core.util.TimeProvider
import com.vk.core.util.attachCause
import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.commands.ImEngineCmd
import com.vk.im.engine.events.OnHistoryCorruptionDetectedEvent
import com.vk.im.engine.exceptions.ImEngineException
import com.vk.im.engine.exceptions.isHistoryCorruption
import com.vk.im.engine.exceptions.isReportable
import com.vk.im.engine.internal.causation.CauseProducer
import com.vk.im.engine.internal.causation.orEmpty
import com.vk.im.engine.internal.causation.withThrowable
import com.vk.im.log.ImLogger
import com.vk.im.log.ImLoggerFactory
import java.util.concurrent.Callable
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import kotlin.random.Random

/**
 * Основной executor задач импа
 * Все методы класса потокобезопасные
 *
 */
class TaskExecutor @VisibleForTesting constructor(
        private val environment: ImEnvironment,
        private val timeProvider: TimeProvider,
        private val sleeper: Sleeper,
        private val executorFactory: (String) -> ExecutorService,
        private val cachedExecutorFactory: () -> ExecutorService,
        scheduledExecutorFactory: () -> ScheduledExecutorService,
        private val logger: ImLogger) {

    /**
     * Production wiring: real clock, Thread.sleep, single-thread executors per queue name, a
     * cached pool and a one-thread scheduled pool.
     */
    constructor(environment: ImEnvironment) : this(
            environment,
            TimeProvider(),
            Sleeper(),
            ExecutorFactory(),
            CachedExecutorFactory(),
            ScheduledExecutorFactory(),
            ImLoggerFactory.create("ImTaskExecutor[BG]"))

    /**
     * One executor per queue name; filled only from executorFor under the submit lock.
     */
    private val executors = ConcurrentHashMap<String, ExecutorService>()
    /**
     * A var so shutdown can swap in a fresh lazy; the pool itself is built only on first use.
     */
    private var cachedExecutorLazy = lazy { cachedExecutorFactory() }
    private val scheduledExecutorLazy = lazy { scheduledExecutorFactory() }

    class Sleeper {
        @Suppress("BlockingMethodInNonBlockingContext")
        fun sleep(timeMs: Long) = Thread.sleep(timeMs)
    }

    class ExecutorFactory : (String) -> ExecutorService {
        override fun invoke(poolName: String): ThreadPoolExecutor {
            // With zero core threads, at most one thread and an unbounded queue, commands on one
            // queue name run one after another in submission order, and the thread exits after 30
            // s idle.
            return ThreadPoolExecutor(
                    // Core pool size
                    0,
                    // Max pool size
                    1,
                    // Keep alive timeout
                    30L,
                    TimeUnit.SECONDS,
                    // Task queue
                    LinkedBlockingQueue<Runnable>(),
                    // Thread factory
                    ThreadFactory { runnable -> Thread(runnable, poolName) })
        }
    }

    class CachedExecutorFactory : () -> ExecutorService {
        override fun invoke(): ExecutorService {
            return Executors.newCachedThreadPool(IndexedThreadFactory())
        }

        private class IndexedThreadFactory : ThreadFactory {
            private var counter = 0

            override fun newThread(r: Runnable): Thread {
                // Threads are numbered in creation order: im-tasks-pool-thread-0, then -1, and so
                // on.
                return Thread(r, "im-tasks-pool-thread-${counter++}")
            }
        }
    }

    class ScheduledExecutorFactory : () -> ScheduledExecutorService {
        override fun invoke(): ScheduledExecutorService {
            return Executors.newScheduledThreadPool(1)
        }
    }

    private fun getCachedExecutor(): ExecutorService {
        return cachedExecutorLazy.value
    }

    private fun getScheduledExecutor(): ScheduledExecutorService {
        return scheduledExecutorLazy.value
    }

    /**
     * Выполняет [ImEngineCmd] в текущем потоке. Блокирует его до завершения задачи
     */
    fun <V> run(cmd: ImEngineCmd<V>): V {
        // Same registration as submit, but the command runs right here and any throwable reaches
        // the caller directly.
        environment.registerCause(cmd.getCauseProducer())
        return wrapCallable(cmd, cmd.getCauseProducer()) { cmd.onExecute(environment) }.call()
    }

    /**
     * Выполняет [ImEngineCmd] в потоке его очереди. Не блокирует вызывающий поток
     */
    fun <V> submit(cmd: ImEngineCmd<V>): Future<V> {
        // Sharing the lock with shutdown means a submit runs either wholly before shutdown starts
        // or after the map and shared pool are reset.
        synchronized(this) {
            environment.registerCause(cmd.getCauseProducer())
            return executorFor(cmd.queueName).submit(wrapCallable(cmd, cmd.getCauseProducer()) { cmd.onExecute(environment) })
        }
    }

    private fun <T> wrapCallable(
            description: Any?,
            producer: CauseProducer?,
            block: () -> T
    ): Callable<T> {
        return Callable {
            val startTime = timeProvider.getCurrentTimeMs()
            try {
                logger.debug("executing '$description' on '${Thread.currentThread().name}' queue")
                val syntheticDelay = environment.getConfig().getSyntheticDelayEnabled().invoke()
                if (syntheticDelay) {
                    // sleep from 100 to 1099 ms
                    val randomDelay = Random(startTime).nextLong(1000L)
                    sleeper.sleep(100 + randomDelay)
                }
                val result = block()
                logger.info("succeed '$description' (${timeProvider.getCurrentTimeMs() - startTime} ms)")
                return@Callable result
            } catch (error: Throwable) {
                // Cause attachment, logging and reporting happen on the worker thread before the
                // rethrow, so a Future caller sees the same throwable wrapped by the executor.
                handleFailure("failed '${description.toStringSafe()}'", producer, error)
                throw error
            }
        }
    }

    /**
     * @return [ExecutorService] очереди [owner]; без имени очереди — общий пул
     */
    private fun executorFor(owner: String?): ExecutorService {
        // A null queue name means no ordering is needed, so the command may run in parallel with
        // others in the shared pool.
        if (owner == null) {
            return getCachedExecutor()
        }
        val creator: () -> ExecutorService = { executorFactory(owner) }
        return executors.getOrPut(owner, creator)
    }

    private fun handleFailure(tag: String, producer: CauseProducer?, error: Throwable) {
        // The producer, when present, supplies a cause for the failure; with a null producer the
        // cause is null too.
        val cause: Throwable? = producer?.produceCause()
        error.attachCause(cause)
        logger.error(tag, error)
        if (error.isReportable()) {
            // report to tracker
            environment.getConfig().getTracker().logException(error)
        }
        // Both checks run independently, so one error can be sent to the tracker and also raise a
        // history-corruption event.
        if (error.isHistoryCorruption()) {
            // report corrupted history
            val withCause = producer.orEmpty().withThrowable(error)
            environment.emitEvent(producer, OnHistoryCorruptionDetectedEvent(withCause.getCauseProducer()))
        }
    }

    fun shutdown() {
        synchronized(this) {
            // All executors are told to stop first and only then awaited, so their shutdowns
            // overlap instead of running one by one.
            for (executor in executors.values) {
                executor.shutdownNow()
            }
            // Reading the lazy here builds the shared pool if it was never used, only to stop it.
            getCachedExecutor().shutdownNow()
            getScheduledExecutor().shutdownNow()
            try {
                // Each wait is capped at 10 s; an interrupt skips the remaining waits, and the
                // error is logged and sent to the tracker.
                for (executor in executors.values) {
                    executor.awaitTermination(10, TimeUnit.SECONDS)
                }
                getCachedExecutor().awaitTermination(10, TimeUnit.SECONDS)
                getScheduledExecutor().awaitTermination(10, TimeUnit.SECONDS)
            } catch (ee: InterruptedException) {
                val error = ImEngineException("Failed to wait for TaskExecutor termination", ee)
                logger.error(error)
                environment.getConfig().getTracker().logException(error)
            }

            // A later submit then builds a new executor for its queue name, or a new shared pool.
            executors.clear()
            cachedExecutorLazy = lazy { cachedExecutorFactory() }
        }
    }
}
