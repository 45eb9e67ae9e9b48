package com.vk.core.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.annotation.StringRes

/** Shows short toasts from any thread. */
object ToastUtils {

    @JvmStatic
    fun showToast(@StringRes textRes: Int) {
        showToast(AppContextHolder.context.getString(textRes))
    }

    /** Shows [text]; a null or empty text shows nothing. */
    @JvmStatic
    fun showToast(text: CharSequence?) {
        if (text.isNullOrEmpty()) return
        Handler(Looper.getMainLooper()).post {
            Toast.makeText(AppContextHolder.context, text, Toast.LENGTH_SHORT).show()
        }
    }
}
