package com.vk.cameraui.builder

import android.app.Activity
import com.vk.media.camera.CameraFragment
import com.vk.navigation.Navigator
import com.vk.navigation.NavigatorKeys

/** Opens the camera for a story, from the screen [screen] and the place [ref]. */
class CameraBuilder(private val screen: String, private val ref: String) {

    fun open(activity: Activity) = Navigator(CameraFragment::class.java).apply {
        args.putString("screen", screen)
        args.putString(NavigatorKeys.REF, ref)
    }.open(activity)
}
