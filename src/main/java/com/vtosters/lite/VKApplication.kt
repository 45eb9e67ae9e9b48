/*
 * Sets up the app's shared services once, at process start. The context holder is set first, so
 * code that reads the app context through it finds it set. Then come the video bridge, tracking
 * (with the account's id and version name), the ML models, the messaging engine and its bridge,
 * and the background job manager. App state tracking and the music components are set up last. The
 * job manager is kept in a field for later use.
 */
package com.vtosters.lite

import android.app.Application
import android.preference.PreferenceManager
import com.vk.bridges.VideoBridge
import com.vk.common.AppStateTracker
import com.vk.core.util.AppContextHolder
import com.vk.im.engine.ImConfig
import com.vk.im.engine.ImEngine
import com.vk.im.engine.models.Member
import com.vk.im.ui.bridges.ImBridge
import com.vk.im.ui.themes.AssetsDialogThemesProvider
import com.vk.im.ui.themes.DefaultThemeProvider
import com.vk.core.ui.themes.VKThemeHelper
import com.vk.instantjobs.InstantJobLogLevel
import com.vk.instantjobs.InstantJobLogger
import com.vk.instantjobs.InstantJobManager
import com.vk.instantjobs.components.appstate.DefaultAppStateDetector
import com.vk.instantjobs.defaults.time.TimeProvider
import com.vk.log.L
import com.vk.libvideo.VideoBridgeImpl
import com.vk.metrics.eventtracking.VkTracker
import com.vk.ml.MLFeatures
import com.vk.ml.ModelsManager
import com.vk.music.common.Music
import com.vtosters.lite.auth.VKAccountManager
import com.vtosters.lite.im.AppImBridge

/** The app's Application: it creates the program's long-lived parts. */
open class VKApplication : Application() {

    /** The background job manager, started here. */
    lateinit var instantJobs: InstantJobManager

    override fun onCreate() {
        super.onCreate()
        AppContextHolder.context = this
        VideoBridge.set(VideoBridgeImpl())
        val account = VKAccountManager.getCurrent()
        // versionName may be null, so orEmpty passes an empty string instead.
        VkTracker.init(this, account.getUid(), packageManager.getPackageInfo(packageName, 0).versionName.orEmpty())
        val modelsManager = ModelsManager()
        // The models manager is initialised with the account's access token before MLFeatures
        // receives it.
        modelsManager.init(this, account.getAccessToken())
        MLFeatures.instance.init(modelsManager)
        // Models are requested with updates on unless the setting has been stored as false.
        modelsManager.requestModels(PreferenceManager.getDefaultSharedPreferences(this).getBoolean(MODELS_UPDATE_SETTING, true))
        ImEngine.instance = ImEngine(ImConfig(this, Member(account.getUid())),
            listOf(DefaultThemeProvider(VKThemeHelper), AssetsDialogThemesProvider(this)))
        ImBridge.instance = AppImBridge
        createInstantJobs()
        AppStateTracker.k.register(this)
        Music.Components.init(this)
    }

    private fun createInstantJobs() {
        // One Throwable serves as the cause both for preparing the app state detector and for
        // starting the manager.
        val cause = Throwable("app start")
        val appStateDetector = DefaultAppStateDetector(this)
        // The detector is prepared before the manager that receives it is built.
        appStateDetector.prepare(cause)
        // Error-level messages go to L.error with their throwable. Every other level goes to
        // L.debug, and its throwable is dropped.
        val logger = InstantJobLogger { level, message, error ->
            if (level == InstantJobLogLevel.ERROR) L.error(message, error) else L.debug(message)
        }
        // Jobs are kept in the database file instant_jobs.db, and the manager logs from DEBUG
        // level up.
        instantJobs = InstantJobManager(this, appStateDetector, "instant_jobs.db", "app", TimeProvider(), logger,
            InstantJobLogLevel.DEBUG)
        instantJobs.start(null, cause)
    }

    companion object {
        /** The setting that lets the app update its ML models from the server (on unless set off). */
        const val MODELS_UPDATE_SETTING = "ml_models_update"
    }
}
