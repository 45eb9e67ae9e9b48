package com.vk.core.util

import android.content.Context
import android.net.ConnectivityManager

/** The device's state: whether it has a network connection. */
object DeviceState {

    @Suppress("DEPRECATION")
    fun isOnline(): Boolean {
        val manager = AppContextHolder.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.activeNetworkInfo?.isConnected == true
    }
}
