package com.vk.core.concurrent

import io.reactivex.Scheduler
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.Executors
import java.util.concurrent.ThreadFactory
import java.util.concurrent.atomic.AtomicInteger

/**
 * The app's background schedulers: one thread for the local cache (reads and writes in order),
 * a small pool for network requests, and Rx's io pool for files.
 */
object VkExecutors {

    private val cache: Scheduler by lazy { Schedulers.from(Executors.newSingleThreadExecutor(threads("vk-cache"))) }

    private val network: Scheduler by lazy { Schedulers.from(Executors.newFixedThreadPool(4, threads("vk-network"))) }

    @JvmStatic
    fun cacheScheduler(): Scheduler = cache

    @JvmStatic
    fun networkScheduler(): Scheduler = network

    @JvmStatic
    fun ioScheduler(): Scheduler = Schedulers.io()

    private fun threads(name: String): ThreadFactory {
        val count = AtomicInteger()
        return ThreadFactory { r -> Thread(r, "$name-${count.incrementAndGet()}").apply { isDaemon = true } }
    }
}
