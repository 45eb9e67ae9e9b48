package com.vk.api.base

import android.content.Context
import com.vk.api.sdk.exceptions.VKApiExecutionException
import com.vtosters.lite.R
import java.io.IOException

object ApiUtils {

    /** The text to show for a failed request: the server's message, else a network or a general error. */
    @JvmStatic
    fun getErrorMessage(context: Context, error: Throwable): CharSequence = when {
        error is VKApiExecutionException && !error.message.isNullOrEmpty() -> error.message!!
        error is IOException -> context.getString(R.string.error_network)
        else -> context.getString(R.string.error_unknown)
    }
}
