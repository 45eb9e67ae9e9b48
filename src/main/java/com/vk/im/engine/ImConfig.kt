package com.vk.im.engine

import android.content.Context
import com.vk.im.engine.models.Member
import com.vk.metrics.eventtracking.VkTracker

/** The engine's settings: the app context, the signed-in member and where failures are reported. */
class ImConfig(
    private val context: Context,
    private val member: Member,
    private val errorReporter: ErrorReporter = ErrorReporter { VkTracker.logException(it) },
    private val syntheticDelayEnabled: () -> Boolean = { false }
) {
    fun getContext(): Context = context

    fun getMember(): Member = member

    fun getTracker(): VkTracker = VkTracker

    fun getErrorReporter(): ErrorReporter = errorReporter

    /** When it answers true, every command waits a random 100–1099 ms first (to test slow storage). */
    fun getSyntheticDelayEnabled(): () -> Boolean = syntheticDelayEnabled

    fun interface ErrorReporter {
        fun report(error: Throwable)
    }
}
