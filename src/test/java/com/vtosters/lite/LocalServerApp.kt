package com.vtosters.lite

import android.preference.PreferenceManager
import com.vk.api.base.ApiRequest
import com.vtosters.lite.auth.VKAccountManager
import localapi.LocalApiServer
import java.io.File

/**
 * The app as README's start command runs it: first the local API server (stubs/localapi) starts, on the store
 * file `-Dapi.store` names and the folder `-Dapi.files` names, the API host setting points at it, and the
 * stand-in account signs in as the store's `account` (its id, and its name or its profile's); then the app starts
 * as usual.
 */
class LocalServerApp : VKApplication() {

    override fun onCreate() {
        val server = LocalApiServer(
            File(System.getProperty("api.store", "src/test/resources/localapi/store.json")),
            File(System.getProperty("api.files", "src/test/resources/localapi/files"))
        )
        val settings = PreferenceManager.getDefaultSharedPreferences(this).edit().putString(ApiRequest.HOST_SETTING, server.url)
        server.store.optJSONObject("account")?.let { account ->
            val id = account.getInt("id")
            val profiles = server.store.optJSONArray("profiles")
            val profile = (0 until (profiles?.length() ?: 0)).map { profiles!!.getJSONObject(it) }.firstOrNull { it.optInt("id") == id }
            settings.putInt(VKAccountManager.ACCOUNT_UID, id)
                .putString(VKAccountManager.ACCOUNT_NAME, account.optString("name").ifEmpty { profile?.optString("name") })
        }
        settings.commit()
        super.onCreate()
    }
}
