package com.vtosters.lite

import android.os.Looper
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** Runs the main thread until [done] (requests run on other threads), for at most 10 s. */
fun idleUntil(done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        assertTrue("not done in time", System.currentTimeMillis() < end)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Writes the zip [name] into [dir], holding [content] as its one entry [entry]. */
fun zip(dir: File, name: String, entry: String, content: ByteArray) {
    ZipOutputStream(File(dir, name).outputStream()).use {
        it.putNextEntry(ZipEntry(entry))
        it.write(content)
    }
}
