/*
 * Starts screens for a result through a fragment found by tag. install gets or adds it, a caller
 * adds a listener, and it starts a screen under that listener's id. The result goes only to
 * listeners with the matching id. A single pending key links the start to its result. It is saved
 * with the instance state so it survives the activity being recreated, and it is cleared once a
 * result arrives.
 */
package com.vk.core.widget

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A screen-less part of an activity (one per activity) that starts screens for a result and hands each result to
 * the listener whose id the start was keyed with.
 */
class LifecycleHandler : Fragment() {

    private val listeners = CopyOnWriteArrayList<LifecycleListener>()
    /**
     * Holds only the latest key, so a second start before the first result replaces it.
     */
    private var pendingKey: String? = null

    fun addListener(listener: LifecycleListener) {
        listeners.addIfAbsent(listener)
    }

    fun removeListener(listener: LifecycleListener) {
        listeners.remove(listener)
    }

    fun startActivityForResult(key: String, intent: Intent, requestCode: Int) {
        pendingKey = key
        startActivityForResult(intent, requestCode)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fresh creation has no bundle, so a key set before the fragment was created is kept.
        pendingKey = savedInstanceState?.getString(KEY) ?: pendingKey
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY, pendingKey)
    }

    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A result that arrives with no pending key reaches no listener.
        val key = pendingKey ?: return
        pendingKey = null
        listeners.filter { it.id() == key }.forEach { it.onActivityResult(key, requestCode, resultCode, data) }
    }

    companion object {
        private const val TAG = "lifecycle_handler"
        private const val KEY = "pending_key"

        /** The activity's handler, added to it if it has none. */
        @JvmStatic
        fun install(activity: Activity): LifecycleHandler {
            val fragments = (activity as FragmentActivity).supportFragmentManager
            // A second install finds the handler by tag instead of adding another. Committing now
            // attaches a new handler before it is returned, so a start made right after install
            // works.
            return fragments.findFragmentByTag(TAG) as? LifecycleHandler
                ?: LifecycleHandler().also { fragments.beginTransaction().add(it, TAG).commitNowAllowingStateLoss() }
        }

        @JvmStatic
        fun uninstall(activity: Activity, handler: LifecycleHandler) {
            (activity as FragmentActivity).supportFragmentManager.beginTransaction().remove(handler).commitNowAllowingStateLoss()
        }
    }
}
