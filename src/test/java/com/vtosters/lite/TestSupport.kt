package com.vtosters.lite

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Runs the main thread, its clock moving on by [tick] each time, until [done] (requests run on other threads), for at most 10 s. */
fun idleUntil(tick: Duration = Duration.ZERO, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (true) {
        shadowOf(Looper.getMainLooper()).idleFor(tick)
        if (done()) return
        assertTrue("not done in time", System.currentTimeMillis() < end)
        Thread.sleep(10)
    }
}

/** Runs the main thread until nothing has reached it for 200 ms (at most 10 s): the answers the app still awaits land in this test, not at the next one's start. */
fun settle() {
    val end = System.currentTimeMillis() + 10_000
    var quiet = 0
    while (quiet < 20) {
        assertTrue("not settled in time", System.currentTimeMillis() < end)
        Thread.sleep(10)
        val looper = shadowOf(Looper.getMainLooper())
        quiet = if (looper.isIdle) quiet + 1 else 0.also { looper.idle() }
    }
}

/** Writes the zip [name] into [dir], holding [content] as its one entry [entry]. */
fun zip(dir: File, name: String, entry: String, content: ByteArray) {
    ZipOutputStream(File(dir, name).outputStream()).use {
        it.putNextEntry(ZipEntry(entry))
        it.write(content)
    }
}
