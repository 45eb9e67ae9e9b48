/*
 * Keeps counts of created and started activities from the lifecycle callbacks it gets once
 * [prepare] has registered it, and turns them into an AppState. Any started activity means
 * FOREGROUND; otherwise any created one means BACKGROUND; otherwise the state is NEVER_LAUNCHED.
 * Listeners hear only real changes of that state.
 */
package com.vk.instantjobs.components.appstate

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import java.util.concurrent.CopyOnWriteArraySet
import java.util.concurrent.atomic.AtomicBoolean

/** Finds the app state from the app's activity lifecycle, once [prepare] has registered it there. */
class DefaultAppStateDetector(context: Context) : AppStateDetector, Application.ActivityLifecycleCallbacks {

    private val application = context.applicationContext as Application
    private val registered = AtomicBoolean(false)
    /**
     * A copy-on-write set, so a listener can be added or removed while a state change is being
     * sent.
     */
    private val listeners = CopyOnWriteArraySet<AppStateDetector.Listener>()
    private var created = 0
    private var started = 0
    private var state = AppState.NEVER_LAUNCHED

    /** Registers the detector on the app's activity lifecycle the first time; [cause] tells who asked. */
    fun prepare(cause: Throwable) {
        // compareAndSet lets only the first of repeated or concurrent calls register, so each
        // lifecycle event is counted once.
        if (registered.compareAndSet(false, true)) {
            application.registerActivityLifecycleCallbacks(this)
        }
    }

    override fun addListener(listener: AppStateDetector.Listener) {
        listeners.add(listener)
    }

    override fun removeListener(listener: AppStateDetector.Listener) {
        listeners.remove(listener)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = update(1, 0)

    override fun onActivityStarted(activity: Activity) = update(0, 1)

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) = update(0, -1)

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) = update(-1, 0)

    private fun update(createdChange: Int, startedChange: Int) {
        created += createdChange
        started += startedChange
        val newState = when {
            started > 0 -> AppState.FOREGROUND
            created > 0 -> AppState.BACKGROUND
            else -> AppState.NEVER_LAUNCHED
        }
        // Only changes are sent. Stopping one of two started activities moves started from 2 to 1,
        // the state stays FOREGROUND, and no listener is called.
        if (newState != state) {
            state = newState
            listeners.forEach { it.onStateChanged(newState) }
        }
    }
}
