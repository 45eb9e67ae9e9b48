package com.vk.instantjobs.utils

object ThrowableUtils {

    /** A marker of who asked: its stack is the caller's, less the top [skipFrames] frames (1 drops this one). */
    fun create(message: String, cause: Throwable?, skipFrames: Int): Throwable {
        val throwable = Throwable(message, cause)
        throwable.stackTrace = throwable.stackTrace.drop(skipFrames).toTypedArray()
        return throwable
    }
}
