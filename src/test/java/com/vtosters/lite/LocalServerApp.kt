package com.vtosters.lite

import android.preference.PreferenceManager
import com.vk.api.base.ApiRequest
import localapi.LocalApiServer
import java.io.File

/**
 * The app as README's start command runs it: first the local API server (stubs/localapi) starts, on the store
 * file `-Dapi.store` names and the folder `-Dapi.files` names, and the API host setting points at it; then the
 * app starts as usual.
 */
class LocalServerApp : VKApplication() {

    override fun onCreate() {
        val server = LocalApiServer(
            File(System.getProperty("api.store", "src/test/resources/localapi/store.json")),
            File(System.getProperty("api.files", "src/test/resources/localapi/files"))
        )
        PreferenceManager.getDefaultSharedPreferences(this).edit().putString(ApiRequest.HOST_SETTING, server.url).commit()
        super.onCreate()
    }
}
