package com.vk.common

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** Follows the app's activities (the Application starts [k]): the one in front, and whether the app is in the background. */
class AppStateTracker private constructor() {

    companion object k : Application.ActivityLifecycleCallbacks {
        private var current: WeakReference<Activity>? = null
        private var started = 0
        private val listeners = CopyOnWriteArrayList<(Boolean) -> Unit>()

        /** Starts following [application]'s activities, from none. */
        fun register(application: Application) {
            current = null
            started = 0
            listeners.clear()
            application.registerActivityLifecycleCallbacks(this)
        }

        /** The activity in front, or null. */
        fun a(): Activity? = current?.get()

        /** Whether the app is in the background (no activity of it started). */
        fun b(): Boolean = started == 0

        /** [listener] gets true when the app comes to the foreground, false when it goes to the background. */
        fun addListener(listener: (Boolean) -> Unit) {
            listeners.add(listener)
        }

        override fun onActivityStarted(activity: Activity) {
            current = WeakReference(activity)
            if (started++ == 0) listeners.forEach { it(true) }
        }

        override fun onActivityResumed(activity: Activity) {
            current = WeakReference(activity)
        }

        override fun onActivityStopped(activity: Activity) {
            if (--started == 0) listeners.forEach { it(false) }
        }

        override fun onActivityDestroyed(activity: Activity) {
            if (a() === activity) current = null
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
        override fun onActivityPaused(activity: Activity) = Unit
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    }
}
