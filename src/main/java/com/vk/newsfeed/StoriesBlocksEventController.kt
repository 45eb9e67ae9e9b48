/*
 * Holds the story block rows through weak references, so the list is not kept from releasing a
 * row. Pause and resume reach only the rows still alive.
 */
package com.vk.newsfeed

import com.vk.stories.holders.StoriesBlockHolder
import java.lang.ref.WeakReference

/** Pauses and resumes the list's blocks of stories with their screen. */
class StoriesBlocksEventController {

    private val holders = ArrayList<WeakReference<StoriesBlockHolder>>()

    fun addHolder(holder: WeakReference<StoriesBlockHolder>) {
        holders.add(holder)
    }

    fun removeHolder(holder: StoriesBlockHolder) {
        // Also drops references whose row is already gone, so cleared entries do not pile up.
        holders.removeAll { it.get() == null || it.get() == holder }
    }

    fun pause() = holders.forEach { it.get()?.pause() }

    fun resume() = holders.forEach { it.get()?.resume() }
}
