package com.vtosters.lite

import android.app.Application
import com.vk.core.util.AppContextHolder
import com.vk.im.engine.ImConfig
import com.vk.im.engine.ImEngine
import com.vk.im.engine.models.Member

/** The app's Application: it creates the program's long-lived parts. */
class VKApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        AppContextHolder.context = this
        ImEngine.instance = ImEngine(ImConfig(this, Member()))
    }
}
