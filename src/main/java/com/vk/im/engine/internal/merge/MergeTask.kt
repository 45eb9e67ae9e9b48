package com.vk.im.engine.internal.merge

import com.vk.im.engine.ImEnvironment

/** Merges data (mostly from the server) into the storage. */
abstract class MergeTask<T> {
    fun merge(env: ImEnvironment): T = onMerge(env)

    protected abstract fun onMerge(env: ImEnvironment): T
}
