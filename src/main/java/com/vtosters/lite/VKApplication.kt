package com.vtosters.lite

import android.app.Application
import android.preference.PreferenceManager
import com.vk.common.AppStateTracker
import com.vk.core.util.AppContextHolder
import com.vk.metrics.eventtracking.VkTracker
import com.vk.ml.MLFeatures
import com.vk.ml.ModelsManager
import com.vk.music.common.Music
import com.vtosters.lite.auth.VKAccountManager

/** The app's Application: it creates the program's long-lived parts. */
open class VKApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppContextHolder.context = this
        val account = VKAccountManager.getCurrent()
        VkTracker.init(this, account.getUid(), packageManager.getPackageInfo(packageName, 0).versionName.orEmpty())
        val modelsManager = ModelsManager()
        modelsManager.init(this, account.getAccessToken())
        MLFeatures.instance.init(modelsManager)
        modelsManager.requestModels(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MODELS_UPDATE_SETTING, true))
        AppStateTracker.k.register(this)
        Music.Components.init(this)
    }

    companion object {
        /** The setting that lets the app update its ML models from the server (on unless set off). */
        const val MODELS_UPDATE_SETTING = "ml_models_update"
    }
}
