package com.vk.instantjobs

/**
 * A background job handed to [InstantJobManager]. It is stored through the serializer registered for its class,
 * run, and retried after a failure as its own rules say.
 */
abstract class InstantJob {

    /** Runs the job with the manager's start payload; a throw is a failure. */
    abstract fun onExecute(payload: Any?)

    /** How many times a failed run is tried again. */
    open fun getMaxRetries(): Int = 0

    /** The pause before the given retry (1 for the first). */
    open fun getRetryDelayMs(attempt: Int): Long = 0
}
