/*
 * Stores the emails with the current clock time as their sync time, then returns the same array it
 * was given.
 */
package com.vk.im.engine.internal.merge.emails

import android.util.SparseArray
import com.vk.im.engine.ImEnvironment
import com.vk.im.engine.internal.merge.MergeTask
import com.vk.im.engine.models.emails.Email

class EmailsMergeTask(private val emails: SparseArray<Email>) : MergeTask<SparseArray<Email>>() {
    override fun onMerge(env: ImEnvironment): SparseArray<Email> =
            emails.also { env.storage().emailsStorageManager().put(it, System.currentTimeMillis()) }
}
