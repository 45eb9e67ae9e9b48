/*
 * Runs one InstantJobController for a single job database and controls its lifecycle. Public calls
 * are checked under the instance lock and then queued on a single-threaded internal executor, so
 * controller work runs one task at a time in submission order. Each queued task prepares the
 * app-state detector, then creates and starts the controller if none exists. App-state events
 * recreate the controller on FOREGROUND or BACKGROUND and drop it on NEVER_LAUNCHED. start must
 * come before submit or cancel. clearDatabase throws while started. After release, submit and
 * cancel always throw and a second release does nothing.
 */
package com.vk.instantjobs.impl

import android.content.Context
import androidx.annotation.GuardedBy
import androidx.annotation.RestrictTo
import com.vk.instantjobs.InstantJob
import com.vk.instantjobs.InstantJobLogLevel
import com.vk.instantjobs.InstantJobLogger
import com.vk.instantjobs.InstantJobSerializer
import com.vk.instantjobs.components.appstate.AppState
import com.vk.instantjobs.components.appstate.AppStateDetector
import com.vk.instantjobs.components.appstate.DefaultAppStateDetector
import com.vk.instantjobs.components.async.DefaultAsyncExecutor
import com.vk.instantjobs.defaults.serializers.DefaultSerializersProvider
import com.vk.instantjobs.defaults.sleeper.DefaultSleeper
import com.vk.instantjobs.defaults.storage.DefaultStorageManager
import com.vk.instantjobs.defaults.time.TimeProvider
import com.vk.instantjobs.utils.LoggerController
import com.vk.instantjobs.utils.ThrowableUtils
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit

@RestrictTo(RestrictTo.Scope.LIBRARY)
internal class InstantJobManagerImpl(
    private val context: Context,
    private val appStateDetector: DefaultAppStateDetector,
    private val databaseName: String,
    private val name: String,
    private val timeProvider: TimeProvider,
    logger: InstantJobLogger,
    logLevel: InstantJobLogLevel
) {

    private val serializersProvider = DefaultSerializersProvider()
    private val storageManager = DefaultStorageManager(context, databaseName)
    private val sleeper = DefaultSleeper()
    private val logger = LoggerController(logger, logLevel)
    private val appStateListener = AppStateListener()
    /**
     * Created on first use. Being single-threaded is what serializes every submitted task.
     */
    private val internalExecutor: ExecutorService by lazy { createInternalExecutor() }
    private val notifyBuilderExecutor: ExecutorService by lazy { createNotifyBuilderExecutor() }
    private val asyncExecutor: DefaultAsyncExecutor by lazy {
        DefaultAsyncExecutor(
            name,
            logger
        )
    }

    /**
     * Counted down only by the final cleanup task queued in release, so waiting on it means all
     * teardown has finished.
     */
    private val releaseLatch = CountDownLatch(1)

    /**
     * Null until a queued task needs it. releaseController sets it back to null, and the next
     * ensureController builds a fresh one.
     */
    @GuardedBy("this")
    private var controller: InstantJobController? = null
    @GuardedBy("this")
    private var payload: Any? = null
    @GuardedBy("this")
    private var started: Boolean = false
    @GuardedBy("this")
    private var released: Boolean = false

    private inner class AppStateListener : AppStateDetector.Listener {
        override fun onStateChanged(state: AppState) {
            onAppStateChanged(state)
        }
    }

    fun getDatabaseName(): String {
        return databaseName
    }

    /**
     * Blocks until the cleanup task has run. Calling this from the internal executor's own thread
     * would wait forever, because that thread is the one that counts down the latch. A repeated
     * call returns once the latch has reached zero.
     */
    fun releaseAndAwait() {
        release()
        releaseLatch.await()
    }

    fun clearDatabase() {
        synchronized(this) {
            if (started) {
                throw IllegalStateException("Cannot launch 'clear' when instance is started")
            }

            log("clear JobsManager")
            // Allowed only while not started, so no controller or storage is using the file when
            // it is removed.
            context.deleteDatabase(databaseName)
        }
    }

    fun submit(job: InstantJob, cause: Throwable) {
        synchronized(this) {
            checkStarted()
            // The task is queued while still holding the lock, so it cannot land on the executor
            // after release has shut it down.
            submitTask {
                prepareAppStateDetector(cause)
                ensureController(cause).submit(job, cause)
            }
        }
    }

    fun <T : InstantJob> registerSerializer(type: Class<T>, serializer: InstantJobSerializer<T>) {
        serializersProvider.register(type, serializer)
    }

    fun start(payload: Any?, cause: Throwable) {
        synchronized(this) {
            if (released) {
                throw IllegalStateException("Instance is released")
            }
            if (started) {
                throw IllegalStateException("Instance is already started")
            }
            log("start JobsManager with payload=${payload?.javaClass?.simpleName}")
            started = true
            this.payload = payload
            appStateDetector.addListener(logger)
            appStateDetector.addListener(appStateListener)
            submitTask {
                prepareAppStateDetector(cause)
                ensureController(cause)
            }
        }
    }

    fun cancel(message: String, cause: Throwable, condition: (InstantJob) -> Boolean) {
        synchronized(this) {
            checkStarted()
            submitTask {
                prepareAppStateDetector(cause)
                ensureController(cause).cancel(message, condition)
            }
        }
    }

    fun cancelAndAwait(message: String, cause: Throwable, condition: (InstantJob) -> Boolean) {
        // get() waits for the queued cancel task and returns the result of controller cancel. Each
        // element of that result is then awaited, outside the lock, so other calls are not blocked
        // meanwhile.
        val latches = synchronized(this) {
            checkStarted()
            submitTask {
                prepareAppStateDetector(cause)
                ensureController(cause).cancel(message, condition)
            }
        }.get()
        latches.forEach { latch ->
            latch.await()
        }
    }

    private fun onAppStateChanged(state: AppState) {
        synchronized(this) {
            // A state event can race with release removing this listener, so events that arrive
            // after release are ignored here.
            if (!released) {
                val cause = ThrowableUtils.create("by appState: $state", null, 1)
                when (state) {
                    // Both visible states mean the app is live, so each one restores the
                    // controller if it was dropped.
                    AppState.FOREGROUND, AppState.BACKGROUND -> {
                        restoreControllerIfStarted(cause)
                    }
                    AppState.NEVER_LAUNCHED -> {
                        releaseControllerIfStarted()
                    }
                }
            }
        }
    }

    // Creates the controller lazily; a newly created one is started outside the lock.
    private fun ensureController(cause: Throwable): InstantJobController {
        // Only the call that actually created the controller starts it, so a controller is started
        // once even when several queued tasks reach here.
        var needStartController = false
        val currentController = synchronized(this) {
            if (controller == null) {
                controller = createController()
                needStartController = true
            }
            controller
        }
        if (needStartController) {
            currentController!!.start(cause)
        }
        return currentController!!
    }

    /**
     * Runs under the lock so the check in the caller and the submit happen together. Submitting
     * after internalExecutor.shutdown would throw RejectedExecutionException.
     */
    private fun <T> submitTask(task: () -> T): Future<T> {
        return synchronized(this) {
            internalExecutor.submit(task)
        }
    }

    private fun log(message: String) {
        logger.log(message)
    }

    private fun shutdownExecutor(executor: ExecutorService) {
        executor.shutdownNow()
        // shutdownNow interrupts the running task. The wait that follows has no practical limit,
        // so this returns only once the thread has ended.
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS)
    }

    private fun prepareAppStateDetector(cause: Throwable) {
        appStateDetector.prepare(cause)
    }

    private fun checkNotReleased() {
        synchronized(this) {
            if (released) {
                throw IllegalStateException("Instance is released")
            }
        }
    }

    private fun restoreControllerIfStarted(cause: Throwable) {
        synchronized(this) {
            // The lock is reentrant. onAppStateChanged has already ruled out released while
            // holding the same lock, so this check passes on that path.
            checkNotReleased()
            if (started) {
                submitTask {
                    prepareAppStateDetector(cause)
                    ensureController(cause)
                }
            }
        }
    }

    private fun checkStarted() {
        synchronized(this) {
            if (released) {
                throw IllegalStateException("Instance is released")
            }
            if (!started) {
                throw IllegalStateException("Instance is not started")
            }
        }
    }

    private fun createInternalExecutor(): ExecutorService {
        return Executors.newSingleThreadExecutor { r -> Thread(r, "$name-jobs-manager-internal") }
    }

    private fun createController(): InstantJobController {
        synchronized(this) {
            // Reads payload under the lock, so the controller receives the value stored by start.
            return InstantJobController(
                context,
                databaseName,
                serializersProvider,
                appStateDetector,
                storageManager,
                asyncExecutor,
                notifyBuilderExecutor,
                timeProvider,
                sleeper,
                logger,
                payload
            )
        }
    }

    private fun createNotifyBuilderExecutor(): ExecutorService {
        return Executors.newSingleThreadExecutor { r -> Thread(r, "$name-jobs-notify-builder") }
    }

    private fun releaseController() {
        // The reference is swapped out under the lock but released outside it. When no controller
        // was ever created, nothing is released.
        val controllerToRelease = synchronized(this) {
            val controllerToRelease = controller
            controller = null
            controllerToRelease
        }
        controllerToRelease?.release()
    }

    private fun releaseControllerIfStarted() {
        synchronized(this) {
            checkNotReleased()
            // Only the controller is dropped. started stays true, so a later FOREGROUND or
            // BACKGROUND event builds a new one.
            if (started) {
                submitTask {
                    releaseController()
                }

            }
        }
    }

    private fun release() {
        synchronized(this) {
            if (!released) {
                log("release JobsManager")
                appStateDetector.removeListener(appStateListener)
                appStateDetector.removeListener(logger)
                // Clearing started and setting released before queueing makes every later submit,
                // cancel or app-state event fail or be ignored.
                started = false
                released = true
                submitTask {
                    // The controller is released first because it was built with asyncExecutor,
                    // notifyBuilderExecutor and storageManager, which are torn down after it. The
                    // latch is counted down last.
                    releaseController()
                    asyncExecutor.release()
                    shutdownExecutor(notifyBuilderExecutor)
                    storageManager.release()
                    releaseLatch.countDown()
                }
                // shutdown still runs the tasks already queued, including this cleanup, in order,
                // and then lets the thread end.
                internalExecutor.shutdown()
            }
        }
    }
}
