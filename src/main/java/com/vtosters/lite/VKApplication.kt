package com.vtosters.lite

import android.app.Application
import com.vk.core.util.AppContextHolder

/** The app's Application: it creates the program's long-lived parts. */
class VKApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppContextHolder.context = this
    }
}
