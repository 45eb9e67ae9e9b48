package com.vk.api.sdk.exceptions

/** An API call that failed: [code] and message are those of the server's `error` answer. */
class VKApiExecutionException(val code: Int, message: String?, cause: Throwable? = null) : Exception(message, cause)
