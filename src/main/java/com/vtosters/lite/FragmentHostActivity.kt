package com.vtosters.lite

import android.content.Intent
import android.os.Bundle
import com.vk.core.fragments.BaseFragment
import com.vk.navigation.ActivityResulter
import com.vk.navigation.Navigator
import com.vk.navigation.ResulterProvider

/**
 * Shows the one screen its intent names (see [Navigator]); it ends when the intent names none. The results of the
 * activities it starts go to the resulters registered with it.
 */
open class FragmentHostActivity : VKActivity(), ResulterProvider {

    private val resulters = ArrayList<ActivityResulter>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) {
            val fragment = Navigator.createFragment(this, intent)
            if (fragment == null) {
                finish()
                return
            }
            supportFragmentManager.beginTransaction().replace(android.R.id.content, fragment).commitNow()
        }
    }

    /** The screen may use the back press itself (BaseFragment.canGoBackInternal). */
    override fun onBackPressed() {
        val fragment = supportFragmentManager.findFragmentById(android.R.id.content)
        if ((fragment as? BaseFragment)?.canGoBackInternal() == true) return
        super.onBackPressed()
    }

    override fun registerActivityResulter(resulter: ActivityResulter) {
        resulters.add(resulter)
    }

    override fun unregisterActivityResulter(resulter: ActivityResulter) {
        resulters.remove(resulter)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        ArrayList(resulters).forEach { it.onActivityResult(requestCode, resultCode, data) }
    }
}
