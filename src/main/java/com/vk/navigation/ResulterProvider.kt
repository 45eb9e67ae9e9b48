package com.vk.navigation

/** An activity that hands the results of the activities it started to the resulters registered with it. */
interface ResulterProvider {
    fun registerActivityResulter(resulter: ActivityResulter)

    fun unregisterActivityResulter(resulter: ActivityResulter)
}
