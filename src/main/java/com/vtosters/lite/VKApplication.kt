package com.vtosters.lite

import android.app.Application
import com.vk.core.util.AppContextHolder
import com.vk.instantjobs.InstantJobLogLevel
import com.vk.instantjobs.InstantJobLogger
import com.vk.instantjobs.InstantJobManager
import com.vk.instantjobs.components.appstate.DefaultAppStateDetector
import com.vk.instantjobs.defaults.time.TimeProvider
import com.vk.log.L

/** The app's Application: it creates the program's long-lived parts. */
class VKApplication : Application() {

    /** The background job manager, started here. */
    lateinit var instantJobs: InstantJobManager

    override fun onCreate() {
        super.onCreate()
        AppContextHolder.context = this
        createInstantJobs()
    }

    private fun createInstantJobs() {
        val cause = Throwable("app start")
        val appStateDetector = DefaultAppStateDetector(this)
        appStateDetector.prepare(cause)
        val logger = InstantJobLogger { level, message, error ->
            if (level == InstantJobLogLevel.ERROR) L.error(message, error) else L.debug(message)
        }
        instantJobs = InstantJobManager(this, appStateDetector, "instant_jobs.db", "app", TimeProvider(), logger,
            InstantJobLogLevel.DEBUG)
        instantJobs.start(null, cause)
    }
}
