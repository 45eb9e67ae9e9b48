package com.vk.core.network

import okhttp3.OkHttpClient

/** The app's shared HTTP client. */
object Network {

    private val client = OkHttpClient()

    @JvmStatic
    fun getClient(): OkHttpClient = client
}
