/*
 * Gives the app one handle on the job engine. It builds a single InstantJobManagerImpl from the
 * given parts and forwards each call to it unchanged, so ordering, threading and storage are all
 * decided there. The Throwable passed to most calls is logged as who asked.
 */
package com.vk.instantjobs

import android.content.Context
import com.vk.instantjobs.components.appstate.DefaultAppStateDetector
import com.vk.instantjobs.defaults.time.TimeProvider
import com.vk.instantjobs.impl.InstantJobManagerImpl

/** The job manager the app holds; the work is done by its internal [InstantJobManagerImpl]. */
class InstantJobManager(
    context: Context,
    appStateDetector: DefaultAppStateDetector,
    databaseName: String,
    name: String,
    timeProvider: TimeProvider,
    logger: InstantJobLogger,
    logLevel: InstantJobLogLevel
) {

    /**
     * Built once with the manager; every call below goes to this same instance.
     */
    private val impl =
        InstantJobManagerImpl(context, appStateDetector, databaseName, name, timeProvider, logger, logLevel)

    fun start(payload: Any?, cause: Throwable) = impl.start(payload, cause)

    fun submit(job: InstantJob, cause: Throwable) = impl.submit(job, cause)

    fun cancel(message: String, cause: Throwable, condition: (InstantJob) -> Boolean) =
        impl.cancel(message, cause, condition)

    fun cancelAndAwait(message: String, cause: Throwable, condition: (InstantJob) -> Boolean) =
        impl.cancelAndAwait(message, cause, condition)

    fun <T : InstantJob> registerSerializer(type: Class<T>, serializer: InstantJobSerializer<T>) =
        impl.registerSerializer(type, serializer)

    fun clearDatabase() = impl.clearDatabase()

    fun releaseAndAwait() = impl.releaseAndAwait()
}
