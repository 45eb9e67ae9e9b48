/*
 * Exercises the application's InstantJobManager with TestJob, whose run counters, per-key actions
 * and ended runs live in static maps shared with the worker threads. A test puts a behaviour under
 * a key, submits jobs, then uses waitFor to poll the counters and storedData(). storedData() reads
 * the data column of the jobs table straight from the SQLite file, which shows when a job is
 * stored, retried or removed. Serializers are registered before each test because rows are written
 * and read back through them. Every test ends with releaseAndAwait.
 */
package com.vk.instantjobs

import android.database.sqlite.SQLiteDatabase
import com.vk.instantjobs.components.appstate.DefaultAppStateDetector
import com.vk.instantjobs.defaults.time.TimeProvider
import com.vtosters.lite.MainActivity
import com.vtosters.lite.VKApplication
import com.vtosters.lite.idleUntil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger

/** A job whose runs are counted by key; what a run does is set by the test under that key. */
open class TestJob(val key: String, private val maxRetries: Int) : InstantJob() {
    /**
     * Each run bumps the key's counter and hands the 1-based run number to the action. The finally
     * block records key plus run number even when the action throws or is interrupted.
     */
    override fun onExecute(payload: Any?) {
        val run = runs.getOrPut(key) { AtomicInteger() }.incrementAndGet()
        try {
            actions[key]?.invoke(run)
        } finally {
            ended.add("$key$run")
        }
    }

    override fun getMaxRetries() = maxRetries

    object Serializer : InstantJobSerializer<TestJob> {
        /**
         * Writes "key|maxRetries", for example TestJob("a", 2) becomes "a|2"; deserialize splits
         * at the first '|'.
         */
        override fun serialize(job: TestJob) = "${job.key}|${job.maxRetries}"
        override fun deserialize(data: String) = TestJob(data.substringBefore('|'), data.substringAfter('|').toInt())
    }

    companion object {
        /**
         * These are static, so instances read back from storage share them with the test; they are
         * cleared before each test.
         */
        val runs = ConcurrentHashMap<String, AtomicInteger>()
        val actions = ConcurrentHashMap<String, (Int) -> Unit>()
        val ended: MutableSet<String> = ConcurrentHashMap.newKeySet()
    }
}

/**
 * Has no retries and its own prefixed form, for example "other:d", so stored rows show the manager
 * choosing the serializer by the job's class.
 */
class OtherJob(key: String) : TestJob(key, 0) {
    object Serializer : InstantJobSerializer<OtherJob> {
        override fun serialize(job: OtherJob) = "other:${job.key}"
        override fun deserialize(data: String) = OtherJob(data.removePrefix("other:"))
    }
}

/**
 * No serializer is registered for this class.
 */
class UnregisteredJob(key: String) : TestJob(key, 0)

@RunWith(RobolectricTestRunner::class)
class InstantJobManagerTest {

    private val app = RuntimeEnvironment.getApplication() as VKApplication
    private val jobs = app.instantJobs
    private val cause = Throwable("test")

    @Before
    fun registerSerializers() {
        TestJob.runs.clear()
        TestJob.actions.clear()
        TestJob.ended.clear()
        jobs.registerSerializer(TestJob::class.java, TestJob.Serializer)
        jobs.registerSerializer(OtherJob::class.java, OtherJob.Serializer)
    }

    @After
    fun release() {
        jobs.releaseAndAwait()
    }

    @Test
    fun submittedJobIsStoredRunAndRetriedAsItsRulesSay() {
        // A start on the manager the application already started throws.
        assertThrows(IllegalStateException::class.java) { jobs.start(null, cause) }
        val gate = CountDownLatch(1)
        // "a" blocks until the gate opens and fails on every run except the third, so with 2
        // retries it ends after three runs: the first fails, the second fails, the third succeeds.
        TestJob.actions["a"] = { run -> gate.await(); check(run == 3) }
        TestJob.actions["b"] = { error("fails") }
        // The unregistered job is never run, and it never appears in storage.
        jobs.submit(UnregisteredJob("u"), cause)
        jobs.submit(TestJob("a", 2), cause)
        jobs.submit(TestJob("b", 1), cause)
        // While "a" is blocked, "b" fails its first run and its single retry and is removed,
        // leaving only "a|2" stored.
        waitFor { runs("a") == 1 && runs("b") == 2 && storedData() == listOf("a|2") }
        gate.countDown()
        waitFor { storedData().isEmpty() }
        assertEquals(3, runs("a"))
        assertEquals(2, runs("b"))
        assertNull(TestJob.runs["u"])
    }

    @Test
    fun jobsStoredBeforeRestartAreReadBackThroughTheirSerializersAtNextStart() {
        // The first runs block forever, so both jobs are still stored when the manager is
        // released.
        TestJob.actions["c"] = { run -> if (run == 1) block() }
        TestJob.actions["d"] = { run -> if (run == 1) block() }
        jobs.submit(TestJob("c", 0), cause)
        jobs.submit(OtherJob("d"), cause)
        waitFor { runs("c") == 1 && runs("d") == 1 }
        jobs.releaseAndAwait()
        assertEquals(listOf("c|0", "other:d"), storedData())

        // A second manager opened on the same database file, with a logger that discards
        // everything.
        val next = InstantJobManager(app, DefaultAppStateDetector(app), "instant_jobs.db", "next", TimeProvider(),
            InstantJobLogger { _, _, _ -> }, InstantJobLogLevel.DEBUG)
        next.registerSerializer(TestJob::class.java, TestJob.Serializer)
        next.registerSerializer(OtherJob::class.java, OtherJob.Serializer)
        // Starting reads both rows back through the registered serializers; the second runs return
        // and the rows are removed.
        next.start(null, cause)
        waitFor { storedData().isEmpty() }
        assertEquals(2, runs("c"))
        assertEquals(2, runs("d"))
        next.releaseAndAwait()
    }

    @Test
    fun cancelDropsMatchingJobsAndCancelAndAwaitReturnsOnceTheyStopped() {
        TestJob.actions["e"] = { block() }
        // "f" keeps running for 300 ms after it is interrupted, which lets the test tell cancel
        // apart from cancelAndAwait.
        TestJob.actions["f"] = { try { block() } finally { Thread.sleep(300) } }
        jobs.submit(TestJob("e", 3), cause)
        jobs.submit(TestJob("f", 3), cause)
        waitFor { runs("e") == 1 && runs("f") == 1 }
        // cancel stops and drops only the jobs that match the predicate, without waiting for them.
        jobs.cancel("drop e", cause) { (it as TestJob).key == "e" }
        waitFor { "e1" in TestJob.ended && storedData() == listOf("f|3") }
        // cancelAndAwait returns only after the matching run has ended, despite the 300 ms sleep,
        // so "f1" is already recorded.
        jobs.cancelAndAwait("drop f", cause) { (it as TestJob).key == "f" }
        assertTrue("f1" in TestJob.ended)
        assertTrue(storedData().isEmpty())
        // The cancelled job isn't retried, although it allows 3 retries.
        assertEquals(1, runs("e"))
    }

    @Test
    fun neverLaunchedReleasesTheControllerAndForegroundCreatesItAgain() {
        TestJob.actions["h"] = { run -> if (run == 1) block() }
        jobs.submit(TestJob("h", 0), cause)
        waitFor { runs("h") == 1 }
        // Taking the activity through destroy stops the running job, but its row stays stored.
        Robolectric.buildActivity(MainActivity::class.java).setup().pause().stop().destroy()
        waitFor { "h1" in TestJob.ended }
        assertEquals(listOf("h|0"), storedData())
        // A new activity in the foreground starts the jobs again, and the stored job runs a second
        // time.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { storedData().isEmpty() }
        assertEquals(2, runs("h"))
    }

    @Test
    fun clearDatabaseIsRefusedWhileStartedAndReleaseStopsJobsBeforeStorage() {
        // clearDatabase is refused while the manager is started.
        assertThrows(IllegalStateException::class.java) { jobs.clearDatabase() }
        TestJob.actions["k"] = { try { block() } finally { Thread.sleep(300) } }
        jobs.submit(TestJob("k", 0), cause)
        waitFor { runs("k") == 1 }
        // releaseAndAwait waits until the job ends, including its 300 ms sleep, and keeps the
        // job's row.
        jobs.releaseAndAwait()
        assertTrue("k1" in TestJob.ended)
        assertEquals(listOf("k|0"), storedData())
        // After a release, both start and submit throw.
        assertThrows(IllegalStateException::class.java) { jobs.start(null, cause) }
        assertThrows(IllegalStateException::class.java) { jobs.submit(TestJob("k", 0), cause) }
        // Once released, clearDatabase deletes the database file.
        jobs.clearDatabase()
        assertFalse(app.getDatabasePath("instant_jobs.db").exists())
    }

    /**
     * A key that never ran counts as 0.
     */
    private fun runs(key: String) = TestJob.runs[key]?.get() ?: 0

    /**
     * The latch is never counted down, so this waits until the thread is interrupted.
     */
    private fun block() = CountDownLatch(1).await()

    /**
     * Opens the file read-only and returns the stored data strings in id order.
     */
    private fun storedData(): List<String> {
        val path = app.getDatabasePath("instant_jobs.db").path
        SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY).use { db ->
            db.rawQuery("SELECT data FROM jobs ORDER BY id", null).use { c ->
                return List(c.count) { c.moveToNext(); c.getString(0) }
            }
        }
    }

    private fun waitFor(condition: () -> Boolean) = idleUntil(done = condition)
}
