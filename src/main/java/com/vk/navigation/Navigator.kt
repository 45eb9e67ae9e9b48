package com.vk.navigation

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.vk.core.fragments.FragmentImpl
import com.vtosters.lite.FragmentHostActivity

/**
 * Opens a screen: the fragment [fragmentClass], with [args] as its arguments, in a new activity
 * [activityClass] that hosts it (the app's plain fragment host unless told otherwise).
 */
open class Navigator @JvmOverloads constructor(
    private val fragmentClass: Class<out FragmentImpl>,
    private val activityClass: Class<out Activity> = FragmentHostActivity::class.java
) {

    val args = Bundle()

    fun createIntent(context: Context): Intent =
        Intent(context, activityClass)
            .putExtra(KEY_FRAGMENT, fragmentClass.name)
            .putExtra(KEY_ARGS, args)

    /** Opens the screen from [context]; nothing happens without one. */
    fun open(context: Context?) {
        context ?: return
        val intent = createIntent(context)
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }

    /** Opens the screen from [fragment]. */
    fun navigateFrom(fragment: Fragment) {
        fragment.startActivity(createIntent(fragment.requireContext()))
    }

    companion object {
        private const val KEY_FRAGMENT = "navigator_fragment"
        private const val KEY_ARGS = "navigator_args"

        /** The screen that [intent] (made by a navigator) names, with its arguments; null when it names none. */
        @JvmStatic
        fun createFragment(activity: FragmentActivity, intent: Intent): Fragment? {
            val name = intent.getStringExtra(KEY_FRAGMENT) ?: return null
            val fragment = activity.supportFragmentManager.fragmentFactory.instantiate(activity.classLoader, name)
            fragment.arguments = intent.getBundleExtra(KEY_ARGS)
            return fragment
        }
    }
}
